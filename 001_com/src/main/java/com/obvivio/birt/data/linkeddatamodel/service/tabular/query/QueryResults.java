/*
 * Exposes a prepared linked-data query to the BIRT data engine as query results. The result
 * iterator is built on the first getResultIterator call and then reused. Engine mode and the
 * shared-result flag set in the constructor decide whether the query context reads from the report
 * document, writes to it or reads back what was just written. The query ID is assigned lazily and
 * written back into the query definition. cancel and close reach the running query through the
 * stored query context and iterator.
 */
package com.obvivio.birt.data.linkeddatamodel.service.tabular.query;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryContext;
import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryExecutor;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularQuery;
import com.obvivio.birt.data.linkeddatamodel.api.query.TabularQuery;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.EmptyLinkedDataResultIterator;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.LinkedDataBindingMetadata;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.LinkedDataSetResult;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.LinkedDataSetResultIterator;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.core.archive.ArchiveUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IBaseQueryResults;
import org.eclipse.birt.data.engine.api.IDataScriptEngine;
import org.eclipse.birt.data.engine.api.IPreparedQuery;
import org.eclipse.birt.data.engine.api.IQueryDefinition;
import org.eclipse.birt.data.engine.api.IQueryResults;
import org.eclipse.birt.data.engine.api.IResultIterator;
import org.eclipse.birt.data.engine.api.IResultMetaData;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.DataEngineSession;
import org.eclipse.birt.data.engine.impl.NamingRelationUtil;
import org.eclipse.birt.data.engine.impl.QueryCompUtil;
import org.eclipse.birt.data.engine.impl.document.QueryResultIDUtil;
import org.eclipse.birt.data.engine.impl.document.QueryResultInfo;
import org.eclipse.birt.data.engine.impl.document.RDLoad;
import org.eclipse.birt.data.engine.impl.document.RDUtil;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;
import org.mozilla.javascript.Scriptable;

public class QueryResults implements IQueryResults
{
	private static final Logger logger = Logger.getLogger( QueryResults.class.getName( ) );

	/** The query to be executed */
	private PreparedLinkedDataSetQuery preparedQuery;

	/** The data engine session which owns this result. */
	private DataEngineSession session;

	/** The name of this result. */
	private String name;

	/** The result iterator of this result. */
	private IResultIterator resultIterator;

	/**
	 * The root scope for running this query. This is actually a nested scope
	 * (shared scope is the parent scope.)
	 */
	private Scriptable scope;

	/**
	 * Save the result of its parent query. Used as query input in sub-query
	 * runtime.
	 */
	private IBaseQueryResults outerResults;

	/**
	 * Query context built by getResultIterator; it stays null until then, and cancel uses it to
	 * stop execution.
	 */
	private LinkedDataModelQueryContext queryCtx;
	/**
	 * Results ID taken from the query definition, or assigned by getID on first use when the
	 * definition has none.
	 */
	private String selfQueryResultID;
	/**
	 * True only when the definition already carried a results ID in generation or update mode; it
	 * selects the read-back branches in getResultIterator.
	 */
	private boolean sharedResultSet = false;

	/**
	 * Metadata built on first request and then cached.
	 */
	private IResultMetaData resultMetaData;

	public QueryResults( PreparedLinkedDataSetQuery preparedQuery,
			IBaseQueryResults outerResults,
			DataEngineSession session, Scriptable scope )
			throws DataException
	{
		this.preparedQuery = preparedQuery;
		this.session = session;
		this.outerResults = outerResults;
		this.scope = getScope( session, scope );
		// A shared result set needs both an existing results ID and a mode that writes the
		// document; presentation mode never sets the flag.
		if ( preparedQuery.getReportQueryDefn( ).getQueryResultsID( ) != null
			&& ( session.getEngineContext( ).getMode( ) == DataEngineContext.MODE_GENERATION || session.getEngineContext( )
					.getMode( ) == DataEngineContext.MODE_UPDATE ) )
		{
			sharedResultSet = true;
		}
		selfQueryResultID = preparedQuery.getReportQueryDefn( )
				.getQueryResultsID( );
	}


	/**
	 * Returns the given scope when it is non-null. Otherwise it creates a new JavaScript object
	 * with the session's shared scope as both parent and prototype, so names not defined on the
	 * new object resolve through the shared scope.
	 */
	public static Scriptable getScope( DataEngineSession session, Scriptable scope ) throws DataException
	{
		if ( scope != null )
			return scope;

		try
		{
			Scriptable parentScope = session.getSharedScope( );
			Scriptable subScope = ( (IDataScriptEngine) session.getEngineContext( )
					.getScriptContext( )
					.getScriptEngine( "javascript" ) ).getJSContext( session.getEngineContext( )
					.getScriptContext( ) )
					.newObject( parentScope );
			subScope.setParentScope( parentScope );
			subScope.setPrototype( parentScope );
			return subScope;
		}
		catch ( BirtException ex )
		{
			// Script-engine failures surface as DataException so callers handle a single exception
			// type.
			throw DataException.wrap( ex );
		}
	}

	@Override
	public String getID( )
	{
		// The first call without an ID takes the session's next ID and stores the built form in
		// the definition. This needs the definition to be a QueryDefinition, or the cast fails.
		if ( selfQueryResultID == null )
		{
			selfQueryResultID = session.getQueryResultIDUtil( ).nextID( );

			( (QueryDefinition) preparedQuery.getReportQueryDefn( ) ).setQueryResultsID( QueryResultIDUtil.buildID( null,
					selfQueryResultID ) );
		}
		return selfQueryResultID;
	}

	/**
	 * The naming relation is merged while the iterator is still open; the iterator is closed only
	 * if one was created.
	 */
	@Override
	public void close( ) throws BirtException
	{
		// Merge naming minor relation
		NamingRelationUtil.merge( session,
				preparedQuery.getReportQueryDefn( ),
				this );

		// Close current result iterator
		if ( resultIterator != null )
			resultIterator.close( );
	}

	@Override
	public void setName( String name )
	{
		this.name = name;
	}

	@Override
	public String getName( )
	{
		return this.name;
	}

	@Override
	public IPreparedQuery getPreparedQuery( )
	{
		return preparedQuery;
	}

	@Override
	public IResultMetaData getResultMetaData( ) throws BirtException
	{
		if ( resultMetaData == null )
		{
			resultMetaData = new LinkedDataBindingMetadata( preparedQuery.getReportQueryDefn( ),
					preparedQuery.getACLUtil( ) );
		}
		return resultMetaData;
	}

	@Override
	public IResultIterator getResultIterator( ) throws BirtException
	{
		// Only a successfully built iterator is cached.
		if ( resultIterator == null )
		{
			try
			{
				if ( preparedQuery.getACLUtil( ) != null )
				{
					// When access checks deny the data set or any referenced column, an empty
					// iterator with the usual metadata is returned. It is not stored, so each call
					// returns a new one.
					if ( !preparedQuery.getACLUtil( )
							.allowAccessDataSet( )
							|| preparedQuery.getACLUtil( )
									.containsInaccessibleColumn( preparedQuery.getReportQueryDefn( ) ) )
					{
						return new EmptyLinkedDataResultIterator( getResultMetaData( ) );
					}
				}
				ITabularQuery tqd = preparedQuery.getPreparedQuery( outerResults,
						scope );
				// Calling getID here makes sure an ID exists and is written into the definition
				// before execution.
				tqd.setQueryId( getID( ) );

				DataEngineContext context = session.getEngineContext( );

				if ( context.getMode( ) == DataEngineContext.MODE_PRESENTATION )
				{
					queryCtx = new LinkedDataModelQueryContext( context.getDocReader( ) );
				}
				else if ( context.getMode( ) == DataEngineContext.MODE_GENERATION
						|| context.getMode( ) == DataEngineContext.MODE_UPDATE )
				{
					if ( !sharedResultSet )
					{
						// In non-shared result mode, just save result set
						// into docWriter.
						queryCtx = new LinkedDataModelQueryContext( context.getDocWriter( ) );
					}
					else
					{
						// Generation mode with a shared result set always reads back from the
						// writer. Update mode reads back only when the saved definition matches
						// this one.
						if ( context.getMode( ) == DataEngineContext.MODE_GENERATION )
						{
							// In shared result mode, read the result set
							// back from the flushed docWriter.
							try
							{
								// The writer is flushed before a reader is created from it, so the
								// reader sees the streams written so far.
								context.getDocWriter( ).flush( );
								queryCtx = new LinkedDataModelQueryContext( ArchiveUtil.createReader( context.getDocWriter( ) ) );
							}
							catch ( IOException e )
							{
								throw new LinkedDataModelException( e );
							}
						}
						else
						{
							if ( context.getDocWriter( ) == null )
							{
								// No docWriter: run without persisting.
								queryCtx = new LinkedDataModelQueryContext( );
							}
							else
							{
								// Reuse the saved result set only when the
								// saved query definition matches this one.
								try
								{
									// If the saved definition differs, or cannot be loaded, the
									// result set is written again instead of reused.
									if ( isIVQueryDefnEqual( context ) )
									{
										context.getDocWriter( ).flush( );
										queryCtx = new LinkedDataModelQueryContext( ArchiveUtil.createReader( context.getDocWriter( ) ) );
									}
									else
									{
										queryCtx = new LinkedDataModelQueryContext( context.getDocWriter( ) );
									}
								}
								catch ( Exception e )
								{
									throw new LinkedDataModelException( e );
								}
							}
						}
					}
				}
				else
				{
					// Other modes use a context with no archive behind it.
					queryCtx = new LinkedDataModelQueryContext( );
				}

				// Max rows takes precedence over the cache row limit. For example, maxRows 100
				// with cache limit 500 gives 100; maxRows 0 with limit 500 gives 500; if both are
				// 0, no limit is set.
				if ( preparedQuery.getReportQueryDefn( ).getMaxRows( ) > 0 )
				{
					queryCtx.setMaxYColumns( preparedQuery.getReportQueryDefn( )
							.getMaxRows( ) );
				}
				else if ( preparedQuery.getCacheRowLimit( ) > 0 )
				{
					queryCtx.setMaxYColumns( preparedQuery.getCacheRowLimit( ) );
				}

				( (TabularQuery) tqd ).setContext( queryCtx );

				ITabularCursor cursor = LinkedDataModelQueryExecutor.executeFlatQuery( tqd );
				
				resultIterator = new LinkedDataSetResultIterator( new LinkedDataSetResult( cursor, preparedQuery.getBindingValueFetcher( ) ),
						this.scope,
						preparedQuery.getReportQueryDefn( ),
						this,
						session,
						preparedQuery.getACLUtil( ),
						preparedQuery.getAppContext( ) );
			}
			catch ( LinkedDataModelException e )
			{
				// Only LinkedDataModelException is logged before rethrowing; other BirtExceptions
				// pass through without logging.
				logger.logp( Level.SEVERE,
						QueryResults.class.getName( ),
						"getResultIterator",
						"Cannot create result iterator.",
						e );
				throw e;
			}
		}

		return resultIterator;
	}
	
	/**
	 * Loads the definition saved in the report document for this ID and compares it with the
	 * current one. Any failure counts as not equal.
	 */
	private boolean isIVQueryDefnEqual( DataEngineContext context )
	{
		/**
		 * Compare two IVQuery to define whether they are in the same shape and will produce same columns
		 */
		try
		{
			// A composite ID gives a root part and a parent part. Otherwise the whole ID is the
			// root and the parent stays null.
			String rootQueryResultID = QueryResultIDUtil.get1PartID( selfQueryResultID );		
			
			String parentQueryResultID = null;
			if ( rootQueryResultID != null )
			{
				parentQueryResultID = QueryResultIDUtil.get2PartID( selfQueryResultID );
			}
			else
			{
				rootQueryResultID = selfQueryResultID;
			}
	
			QueryResultInfo queryResultInfo = new QueryResultInfo( rootQueryResultID, parentQueryResultID, null, null, -1 );
			RDLoad rdLoad = RDUtil.newLoad( session.getTempDir( ), context, queryResultInfo );
			IQueryDefinition queryDefn = (IQueryDefinition)rdLoad.loadQueryDefn( StreamManager.ROOT_STREAM, StreamManager.PARENT_SCOPE );
				
			return QueryCompUtil.isIVQueryDefnEqual( context.getMode( ), queryDefn, 
					preparedQuery.getReportQueryDefn( ) );
		}
		catch ( Exception ignore )
		{
			return false;
		}
	}
	

	@Override
	public void cancel( )
	{
		// The session stop sign is raised even when no query context exists yet.
		session.getStopSign( ).stop( );
		// No query context exists until the result iterator has been created
		if ( queryCtx == null )
			return;
		try
		{
			queryCtx.stopQueryExecution( );
		}
		catch ( LinkedDataModelException ignore )
		{
			// A failure to stop is only logged, so cancel itself never throws.
			logger.logp( Level.WARNING,
					QueryResults.class.getName( ),
					"cancel",
					"Error occurred while stopping query execution.",
					ignore );
		}
	}
}
