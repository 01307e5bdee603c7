/*
 * Builds and caches the cube cursor for a linked-data cube query, and exposes it both as BIRT
 * query results and as a flattened fact table. getCubeCursor first starts the session stop sign
 * and checks access rules. It then prepares the multidimensional query and creates a query context
 * tied to the document reader or writer, depending on engine mode. Next it applies the row and
 * column fetch limits from the app context, runs the query and wraps the result in
 * LinkedDataSetMDCursor. When the outer results are another instance of this class, the new
 * cursor's edges are positioned from the parent's edges. cancel stops the stop sign and, once a
 * query context exists, the running query.
 */
package com.obvivio.birt.data.linkeddatamodel.service.cube.query;

import com.obvivio.birt.data.api.service.navigate.ITableNavigator;
import com.obvivio.birt.data.api.service.navigate.cube.ICubeMeta;
import com.obvivio.birt.data.api.service.navigate.cube.ICubeResults;
import com.obvivio.birt.data.impl.service.navigate.cube.Constants;
import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryContext;
import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryExecutor;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IMultiDimensionalCursor;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IMultiDimensionalQuery;
import com.obvivio.birt.data.linkeddatamodel.api.query.MultiDimensionalQuery;
import com.obvivio.birt.data.linkeddatamodel.impl.mdquery.EdgeCursor;
import com.obvivio.birt.data.linkeddatamodel.service.cube.cursor.EmptyMDCursor;
import com.obvivio.birt.data.linkeddatamodel.service.cube.cursor.MDCursorImpl;
import com.obvivio.birt.data.linkeddatamodel.service.cube.cursor.MDEdgeCursorImpl;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.olap.OLAPException;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.DataEngine;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IBaseQueryResults;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.DataEngineSession;
import org.eclipse.birt.data.engine.olap.api.ICubeCursor;
import org.eclipse.birt.data.engine.olap.api.ICubeQueryResults;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.eclipse.birt.data.engine.olap.api.query.ISubCubeQueryDefinition;
import org.mozilla.javascript.Scriptable;

public class LinkedDataSetMDQueryResults  implements ICubeQueryResults, ICubeResults {
	private static final Logger logger = Logger.getLogger( LinkedDataSetMDQueryResults.class.getName( ) );
	
	/**
	 * The prepared query, session, context, app context and data mart scope are protected so that
	 * sub-cube results in this package can build a child that shares them.
	 */
	protected PreparedLinkedDataCubeQuery preparedQuery;
	protected Scriptable dataMartScope;// Scope of the data in the cube
	private Scriptable scope;
	protected DataEngineContext context;
	protected DataEngineSession session;
	private IBaseQueryResults outerResults;
	protected Map<String, Object> appContext;
	private ICubeQueryDefinition cubeQueryDefinition;
	private String queryResultsId;
	/**
	 * Cached after the first cursor is built. The empty-cursor path returns without caching, so
	 * later calls repeat the access check.
	 */
	protected ICubeCursor cubeCursor;
	private String name;
	/**
	 * Null until getCubeCursor creates it, so a cancel before that only stops the session stop
	 * sign.
	 */
	private LinkedDataModelQueryContext queryCtx;
	/**
	 * Set by sub-cube results before the cursor is built; setSubCursor reads it to decide whether
	 * edges are marked as subqueries.
	 */
	private ISubCubeQueryDefinition subCubeQueryDefinition;
	
	public LinkedDataSetMDQueryResults( IBaseQueryResults outResults,
			PreparedLinkedDataCubeQuery preparedQuery,
			DataEngineSession session,
			Scriptable scope,
			Scriptable dataMartScope,
			DataEngineContext context,
			Map<?, ?> appContext )
	{
		this.outerResults = outResults;
		this.preparedQuery = preparedQuery;
		this.session = session;
		this.scope = scope;
		this.dataMartScope = dataMartScope;
		this.context = context;
		this.appContext = (Map<String, Object>) appContext;
		
		this.cubeQueryDefinition = (ICubeQueryDefinition) preparedQuery.getCubeQueryDefinition( );
		// May be null here; getID assigns an id later if needed.
		this.queryResultsId = this.cubeQueryDefinition.getQueryResultsID( );
	}
	
	
	/**
	 * A lazily generated id is written back into the query definition, so later calls and the
	 * saved document use the same id.
	 */
	public String getID( )
	{
		if( this.queryResultsId == null )
		{
			this.queryResultsId = this.session.getQueryResultIDUtil( )
					.nextID( );
			this.cubeQueryDefinition.setQueryResultsID( this.queryResultsId );
		}
		return this.queryResultsId;
	}

	
	public void close( ) throws BirtException 
	{
		// close does nothing when no cursor was built.
		if ( this.cubeCursor != null )
		{
			this.cubeCursor.close();
		}
	}

	
	public void cancel( )
	{				
		session.getStopSign( ).stop();
		
		// If the client is reading the data from the cursor, need to stop it.
		if( queryCtx != null )
		{
			try 
			{
				queryCtx.stopQueryExecution( );
			} 
			catch ( LinkedDataModelException e ) 
			{
				//Unable to stop the query execution. Just log a warning.
				logger.logp(Level.WARNING, LinkedDataSetMDQueryResults.class.getName(), "cancel", "Error occurred while stopping query execution.", e);
			}
		}
	}

	
	public void setName( String name ) {
		this.name = name;

	}

	
	public String getName( ) {
		return this.name;
	}
	
	/**
	 * Returns -1 when the key is absent, and otherwise casts the stored value to Integer. For
	 * example, 100 stored under the row key yields 100, which getCubeCursor passes to
	 * setMaxYColumns.
	 */
	private int getFetchLimit( String edgeKey )
	{
		Object n = this.appContext.get( edgeKey );
		
		if ( n == null)
			return -1;
		
		return ( ((Integer)n).intValue() );
	}

	public ICubeCursor getCubeCursor() throws DataException
	{
		if(this.cubeCursor != null)
		{
			return this.cubeCursor;
		}
		
		try
		{
			this.session.getStopSign( ).start( );
			// If the access rules deny the data set or the query uses an inaccessible column, an
			// empty cursor is returned and the query is not run.
			if(this.preparedQuery.getACLUtil( ) != null && 
					(!this.preparedQuery.getACLUtil( ).allowAccessDataSet( ) || 
							this.preparedQuery.getACLUtil( ).containsInaccessibleColumn( (ICubeQueryDefinition) this.preparedQuery.getCubeQueryDefinition( ) )) )
			{
				return new EmptyMDCursor( scope );
			}
	
			try
			{
				// If outerResults != null, then this is a subquery...
				boolean isSubQuery = false;
				if ( this.outerResults != null )
					isSubQuery = true;
				
				// Set up the query definitions for execution
				IMultiDimensionalQuery mdQuery = this.preparedQuery.getPreparedQuery(this.outerResults, this.scope, this.dataMartScope, isSubQuery);
				// The query gets this results object's id, so LinkedDataSetMDCursor saves the
				// definition under the same key.
				mdQuery.setQueryId( getID() );
	
				// Presentation mode reads from the document, while generation and update modes
				// write to it; any other mode gets a context with neither.
				if ( this.session.getEngineContext( ).getMode( ) == DataEngineContext.MODE_PRESENTATION )
				{
					queryCtx = new LinkedDataModelQueryContext (session.getEngineContext().getDocReader() );
				}
				else if( this.session.getEngineContext( ).getMode( ) == DataEngineContext.MODE_GENERATION || this.session.getEngineContext( ).getMode( ) == DataEngineContext.MODE_UPDATE )
				{
					queryCtx = new LinkedDataModelQueryContext (session.getEngineContext().getDocWriter() );
				}
				else
				{
					queryCtx = new LinkedDataModelQueryContext ( );					
				}
				
				// The row limit maps to Y and the column limit to X. Only positive values are
				// applied, so a missing key (-1) or 0 leaves the context unchanged.
				int maxY = getFetchLimit(DataEngine.CUBECUSROR_FETCH_LIMIT_ON_ROW_EDGE );
				int maxX = getFetchLimit(DataEngine.CUBECURSOR_FETCH_LIMIT_ON_COLUMN_EDGE );
				
				if ( maxY > 0 )
					queryCtx.setMaxYColumns( maxY );
				
				if ( maxX > 0 )
					queryCtx.setMaxXColumns( maxX );				
				
				// Execute the query
				((MultiDimensionalQuery) mdQuery).setContext( queryCtx );
				IMultiDimensionalCursor cursor = LinkedDataModelQueryExecutor.executeMultiDimensionalQuery( mdQuery );
				
				// For a nested query, the parent's cursor is fetched, and built first if it is not
				// already cached, so that this cursor can start where the parent is.
				if (this.outerResults != null && this.outerResults instanceof LinkedDataSetMDQueryResults ) 
				{
					setSubCursor( cursor, ((LinkedDataSetMDQueryResults)this.outerResults).getCubeCursor( )); 
				}
				
				// Stored in cubeCursor so that later calls return this instance without running
				// the query again.
				this.cubeCursor = new LinkedDataSetMDCursor( this.outerResults, cursor, 
						mdQuery, 
						this.preparedQuery.getBindingValueFetcher( ), this.scope, this.session.getEngineContext( ).getScriptContext( ),
						this.cubeQueryDefinition, this.context, this.preparedQuery.getAppContext( ));

			}
			catch(LinkedDataModelException e)
			{
				logger.logp(Level.SEVERE, LinkedDataSetMDQueryResults.class.getName(), "getCubeCursor", "Cannot create xtab query cursor.", e);
				throw DataException.wrap( e );
			}
		}
		catch(OLAPException e)
		{
			// Both failure paths log at SEVERE and rethrow as DataException, with the original
			// exception as the cause.
			logger.logp(Level.SEVERE, LinkedDataSetMDQueryResults.class.getName(), "getCubeCursor", "Cannot create xtab query cursor.", e);
			throw new org.eclipse.birt.data.engine.core.DataException( e.getLocalizedMessage( ), e );
		}
		return this.cubeCursor;
	}
	
	/**
	 * Reaches the parent's X and Y edge cursors through its first ordinate edge, so the parent
	 * must have at least one ordinate edge owned by an MDCursorImpl. Positions are copied onto the
	 * sub edges, and then one sub edge is rewound to its group start, the Y edge taking precedence
	 * when both exist.
	 */
	public void setSubCursor( IMultiDimensionalCursor subcursor, ICubeCursor parentCursor ) throws DataException, LinkedDataModelException
	{
		List<MDEdgeCursorImpl> edges = parentCursor.getOrdinateEdge( );
		EdgeCursor xEdge = (EdgeCursor) ((MDCursorImpl)edges.get( 0 ).getOrdinateOwner( )).getMdCursor( ).getXEdge( );
		EdgeCursor yEdge = (EdgeCursor) ((MDCursorImpl)edges.get( 0 ).getOrdinateOwner( )).getMdCursor( ).getYEdge( );
		EdgeCursor subxEdge = (EdgeCursor) subcursor.getXEdge( );
		EdgeCursor subyEdge = (EdgeCursor) subcursor.getYEdge( );
		
		if ( xEdge != null && subxEdge != null )
			subxEdge.setPosition( xEdge.getPosition( ) );
		if ( yEdge != null && subyEdge != null )
			subyEdge.setPosition( yEdge.getPosition( ) );
		
		//move the sub edge back to the start of its group
		if ( yEdge != null && subyEdge != null )
		{
			subyEdge.reSetToGroupStart( );
		}
		else if ( xEdge != null && subxEdge != null )
		{
			subxEdge.reSetToGroupStart( );
		}
		
		// For a sub-cube starting at a row level, the Y edge computes its total count and is then
		// marked as a subquery; the column branch below does the same steps in the opposite order.
		if ( this.subCubeQueryDefinition != null && 
				this.subCubeQueryDefinition.getStartingLevelOnRow( ) != null &&
				yEdge != null )
		{
			subyEdge.calculateSubQueryTotalCount( );
			subyEdge.setSubQuery( true );
		}
		
		if ( this.subCubeQueryDefinition != null && 
				this.subCubeQueryDefinition.getStartingLevelOnColumn( ) != null &&
				xEdge != null )
		{
			subxEdge.setSubQuery( true );
			subxEdge.calculateSubQueryTotalCount( );
		}
	}
	
	/**
	 * No cube metadata is provided.
	 */
	public ICubeMeta getMeta() throws DataException {
		return null;
	}

	
	public ITableNavigator getFactTable( ) throws DataException, IOException
	{
		// Presentation mode is switched to direct presentation while flattening, and the finally
		// block restores the saved mode even if flattening throws.
		int savedMode = this.session.getEngineContext( ).getMode( );
		try
		{
			if ( savedMode == DataEngineContext.MODE_PRESENTATION )
				this.session.getEngineContext( )
						.setMode( DataEngineContext.DIRECT_PRESENTATION );
			return getXTabFlattenResult( );
		}
		finally
		{
			this.session.getEngineContext( ).setMode( savedMode );
		}
	}

	
	private ITableNavigator getXTabFlattenResult( ) throws DataException
	{
		// Builds the cursor if getCubeCursor was not called yet.
		XTabResultsJoin xJoin = new XTabResultsJoin( getCubeCursor( ),
				this.cubeQueryDefinition, 
				this.preparedQuery.getCategoryColumns( ), session, appContext );
		// Wraps the join of the cube cursor and category columns in a navigator with a fixed
		// buffer size.
		return new XLSResultNavigator( Constants.FACTTABLE_NAVIGATOR_BUFFER_SIZE, xJoin);
	}


	/**
	 * Takes effect only if called before getCubeCursor, because setSubCursor reads it while that
	 * cursor is being built and the cursor is cached afterwards.
	 */
	public void setSubCubeQueryDefinition( ISubCubeQueryDefinition subCubeQueryDefinition )
	{
		this.subCubeQueryDefinition = subCubeQueryDefinition;
	}
}
