package org.eclipse.birt.data.engine.impl;

import com.obvivio.birt.data.api.datamart.IDataMartDataSetDesign;
import com.obvivio.birt.data.impl.datamart.DataMartDataSetAdapter;
import com.obvivio.birt.data.impl.datamart.PreparedTransientDataMartQuery;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.ILinkedDataSetDesign;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.query.PreparedLinkedDataSetQuery;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.data.engine.api.IBaseDataSetDesign;
import org.eclipse.birt.data.engine.api.IBaseQueryDefinition;
import org.eclipse.birt.data.engine.api.IJointDataSetDesign;
import org.eclipse.birt.data.engine.api.IPreparedQuery;
import org.eclipse.birt.data.engine.api.IQueryDefinition;
import org.eclipse.birt.data.engine.api.IResultMetaData;
import org.eclipse.birt.data.engine.api.querydefn.BaseDataSourceDesign;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.odi.IQuery;
import org.eclipse.birt.data.engine.odi.IResultClass;

/**
 * The data engine's hooks for data set designs of other kinds than BIRT's own: a data mart data
 * set gets its runtime, adapter and prepared query here, and a linked data set its prepared query.
 */
public class DataSetDesignHelper
{
	protected static Logger logger = Logger.getLogger( DataSetDesignHelper.class.getName( ) );

	/**
	 * Fails when the data source of a data set that is not a joint one is not defined; a linked
	 * data set reads a data mart, not a data source.
	 */
	public static void vailidateDataSetDesign( IBaseDataSetDesign dataSetDesign,
			Map dataSources ) throws DataException
	{
		// Joint data sets read other data sets and linked ones read a data mart, so neither needs
		// a data source.
		if ( dataSetDesign instanceof IJointDataSetDesign || dataSetDesign instanceof ILinkedDataSetDesign )
			return;
		String dataSourceName = dataSetDesign.getDataSourceName( );
		// Only a missing or null entry fails here. A defined entry of another type throws
		// ClassCastException at the cast.
		if ( (BaseDataSourceDesign) dataSources.get( dataSourceName ) == null )
		{
			DataException e = new DataException( "data.engine.UndefinedDataSource",
					dataSourceName );
			// The warning is logged under DataEngineImpl.defineDataSet before the exception is
			// thrown.
			logger.logp( Level.WARNING,
					DataEngineImpl.class.getName( ),
					"defineDataSet",
					"Data source {" + dataSourceName + "} is not defined",
					e );
			throw e;
		}
	}

	public static DataSetRuntime createExtenalInstance( IBaseDataSetDesign dataSetDesign,
			IQueryExecutor queryExecutor, DataEngineSession session )
	{
		// Only data mart designs get a runtime, and any other kind gives null.
		if ( dataSetDesign instanceof IDataMartDataSetDesign )
			return new DataSetRuntime( dataSetDesign, queryExecutor, session );
		return null;
	}

	public static IPreparedQuery createPreparedQueryInstance( IBaseDataSetDesign dataSetDesign,
			DataEngineImpl dataEngine, IQueryDefinition queryDefn, Map appContext )
			throws DataException
	{
		// The data mart check comes first, so a design that is also a linked data set gets the
		// data mart query.
		if ( dataSetDesign instanceof IDataMartDataSetDesign )
			return new PreparedTransientDataMartQuery( dataEngine,
					queryDefn,
					dataSetDesign,
					appContext,
					null );
		if ( dataSetDesign instanceof ILinkedDataSetDesign )
			return new PreparedLinkedDataSetQuery( dataEngine,
					queryDefn,
					dataSetDesign,
					appContext,
					null );
		return null;
	}

	public static IBaseDataSetDesign createAdapter( IBaseDataSetDesign dataSetDesign )
	{
		if ( dataSetDesign instanceof IDataMartDataSetDesign )
			return new DataMartDataSetAdapter( dataSetDesign );
		// A linked data set serves as its own adapter.
		if ( dataSetDesign instanceof ILinkedDataSetDesign )
			return dataSetDesign;
		return null;
	}

	public static IResultMetaData getResultMetaData( IBaseQueryDefinition queryDefn,
			IQuery odiQuery ) throws DataException
	{
		return null;
	}

	public static IResultClass getResultClass( IQuery odiQuery )
	{
		return null;
	}

	/**
	 * Adds the name of the data set and, for a joint data set, those of the data sets it joins.
	 */
	public static void populateDataSetNames( IBaseDataSetDesign dataSetDesign,
			DataEngineImpl dataEngine, List names ) throws DataException
	{
		// A joint side that does not resolve arrives as null and adds nothing.
		if ( dataSetDesign == null )
			return;
		names.add( dataSetDesign.getName( ) );
		if ( dataSetDesign instanceof IJointDataSetDesign )
		{
			IJointDataSetDesign joint = (IJointDataSetDesign) dataSetDesign;
			// Names are added depth-first, left side before right. The same data set reached twice
			// is listed twice.
			populateDataSetNames( dataEngine.getDataSetDesign( joint.getLeftDataSetDesignQulifiedName( ) ),
					dataEngine,
					names );
			populateDataSetNames( dataEngine.getDataSetDesign( joint.getRightDataSetDesignQulifiedName( ) ),
					dataEngine,
					names );
		}
	}
}
