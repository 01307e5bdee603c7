package org.eclipse.birt.data.engine.impl;

import com.obvivio.birt.data.linkeddatamodel.service.cube.query.PreparedLinkedDataCubeQuery;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.ILinkedDataSetDesign;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.query.PreparedLinkedDataSetQuery;

import java.util.Map;

import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IBaseDataSetDesign;
import org.eclipse.birt.data.engine.api.IPreparedQuery;
import org.eclipse.birt.data.engine.api.IQueryDefinition;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.olap.api.IPreparedCubeQuery;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.eclipse.birt.data.engine.olap.impl.query.PreparedCubeQuery;

/**
 * The data engine's hook for preparing queries. A cube whose data object (DataEngineImpl.defineCube)
 * is a linked data set is queried over the linked data model; any other cube by BIRT's cube engine.
 */
public class QueryPrepareUtil
{
	public static IPreparedQuery prepareQuery( DataEngineImpl dataEngine,
			IQueryDefinition queryDefn, IBaseDataSetDesign dataSetDesign,
			Map appContext, IQueryContextVisitor contextVisitor )
			throws DataException
	{
		return null;
	}

	/**
	 * A query given the result ID of a linked data set query runs over the linked data set: its
	 * query results read back the rows saved in the report document, in presentation without the
	 * data mart.
	 */
	public static IPreparedQuery preparePresentationQuery(
			DataEngineImpl dataEngine, IQueryDefinition queryDefn,
			IBaseDataSetDesign dataSetDesign, Map appContext,
			IQueryContextVisitor contextVisitor ) throws DataException
	{
		// Linked data sets take this route in generation, update and presentation mode. Any other
		// mode or design gives null.
		if ( dataSetDesign instanceof ILinkedDataSetDesign
				&& ( dataEngine.getContext( ).getMode( ) == DataEngineContext.MODE_GENERATION || dataEngine.getContext( )
						.getMode( ) == DataEngineContext.MODE_UPDATE || dataEngine.getContext( ).getMode( ) == DataEngineContext.MODE_PRESENTATION ) )
			return new PreparedLinkedDataSetQuery( dataEngine,
					queryDefn,
					dataSetDesign,
					appContext,
					contextVisitor );
		return null;
	}

	public static IPreparedCubeQuery prepareQuery(
			Map<String, String> cubeDataSourceMap,
			Map<String, String> cubeDataObjectMap, DataEngineSession session,
			DataEngineContext context, ICubeQueryDefinition query, Map appContext )
			throws DataException
	{
		// The cube's data object is looked up by cube name. A cube with no entry goes to BIRT's
		// cube engine.
		String dataObject = cubeDataObjectMap.get( query.getName( ) );
		// The session's engine must be a DataEngineImpl, or the cast throws.
		IBaseDataSetDesign design = dataObject == null ? null
				: ( (DataEngineImpl) session.getEngine( ) ).getDataSetDesign( dataObject );
		// Only the data object decides the route; cubeDataSourceMap is not read.
		if ( design instanceof ILinkedDataSetDesign )
			return new PreparedLinkedDataCubeQuery( (DataEngineImpl) session.getEngine( ),
					query,
					design,
					appContext );
		return new PreparedCubeQuery( query, session, context, appContext );
	}

	public static void clear( DataEngineSession session )
	{
	}
}
