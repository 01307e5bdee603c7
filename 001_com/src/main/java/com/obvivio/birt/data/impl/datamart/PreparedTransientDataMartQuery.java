/*
 * Prepares and runs a query over a datamart data set. The constructor takes the row iterator from
 * the datamart design. When the design has no iterator and references a linked data set, it runs a
 * linked query with one binding per projected column instead, then reads the iterator's metadata.
 * execute works out the results ID before delegating, and produceQueryResults either replays
 * stored results in presentation mode or runs the inner TransientQueryExecutor. That executor
 * builds the result class from metadata, computed columns and result-set hints, then loads rows
 * from the data set cache or streams them from the iterator into a CachedResultSet.
 */
package com.obvivio.birt.data.impl.datamart;

import com.obvivio.birt.data.api.datamart.IDataMartDataSetDesign;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.LinkedDataSetDesign;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.query.PreparedLinkedDataSetQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IBaseDataSetDesign;
import org.eclipse.birt.data.engine.api.IBaseQueryResults;
import org.eclipse.birt.data.engine.api.IBaseResultIterator;
import org.eclipse.birt.data.engine.api.IColumnDefinition;
import org.eclipse.birt.data.engine.api.IComputedColumn;
import org.eclipse.birt.data.engine.api.IQueryDefinition;
import org.eclipse.birt.data.engine.api.IQueryResults;
import org.eclipse.birt.data.engine.api.IResultMetaData;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.executor.BaseQuery;
import org.eclipse.birt.data.engine.executor.DataSetCacheManager;
import org.eclipse.birt.data.engine.executor.ResultClass;
import org.eclipse.birt.data.engine.executor.ResultFieldMetadata;
import org.eclipse.birt.data.engine.executor.dscache.DataSetToCache;
import org.eclipse.birt.data.engine.executor.dscache.DataSourceQuery;
import org.eclipse.birt.data.engine.executor.transform.CachedResultSet;
import org.eclipse.birt.data.engine.impl.ColumnBindingMetaData;
import org.eclipse.birt.data.engine.impl.DataEngineImpl;
import org.eclipse.birt.data.engine.impl.DummyPreparedQuery;
import org.eclipse.birt.data.engine.impl.IQueryContextVisitor;
import org.eclipse.birt.data.engine.impl.PreparedDataSourceQuery;
import org.eclipse.birt.data.engine.impl.QueryExecutor;
import org.eclipse.birt.data.engine.impl.QueryResults;
import org.eclipse.birt.data.engine.impl.document.QueryResultIDUtil;
import org.eclipse.birt.data.engine.impl.document.QueryResultInfo;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;
import org.eclipse.birt.data.engine.impl.document.viewing.NewInstanceHelper;
import org.eclipse.birt.data.engine.odi.IDataSetPopulator;
import org.eclipse.birt.data.engine.odi.IDataSource;
import org.eclipse.birt.data.engine.odi.IEventHandler;
import org.eclipse.birt.data.engine.odi.IPreparedDSQuery;
import org.eclipse.birt.data.engine.odi.IQuery;
import org.eclipse.birt.data.engine.odi.IResultClass;
import org.eclipse.birt.data.engine.odi.IResultIterator;
import org.eclipse.birt.data.engine.odi.IResultObjectEvent;
import org.mozilla.javascript.Scriptable;

/**
 * Query whose rows come from an already open datamart result iterator rather than from a data
 * source query.
 */
public class PreparedTransientDataMartQuery extends PreparedDataSourceQuery {

	/**
	 * The data set design cast to its datamart type; supplies the projected columns and the
	 * referenced data set.
	 */
	private IDataMartDataSetDesign dataMartDataSetDesign;
	/**
	 * Written by TransientQueryExecutor.createOdiQuery and read by getResultMetaData, so it stays
	 * null until createOdiQuery has run.
	 */
	private IResultClass resultClass;
	/**
	 * Taken from the design, or from the linked query the constructor runs; createOdiQuery throws
	 * when it is still null.
	 */
	private IBaseResultIterator dataMartResultSet;
	/**
	 * Read once in the constructor; stays null when there is no iterator, and then
	 * addOriginalMetadata adds no columns.
	 */
	private IResultMetaData dataMartMetadata;
	/**
	 * Set by initializeExecution on every execute and used as the ID of the results produced.
	 */
	private String realBasedQueryID;
	
	public PreparedTransientDataMartQuery(DataEngineImpl dataEngine,
			IQueryDefinition queryDefn, IBaseDataSetDesign dataSetDesign,
			Map appContext, IQueryContextVisitor contextVisitor) throws DataException {
		// A null application context is replaced by an empty HashMap before it reaches the
		// superclass.
		super(dataEngine, queryDefn, dataSetDesign, 
				appContext != null? appContext: new HashMap( ),
				contextVisitor);
		try {
			// In update mode, old streams stored under this query's results ID are cleared before
			// any other setup.
			if ( dataEngine.getContext( ).getMode( ) == DataEngineContext.MODE_UPDATE )
				cleanUpOldRD( );
			
			// Throws ClassCastException if the design is not an IDataMartDataSetDesign.
			this.dataMartDataSetDesign  =  (IDataMartDataSetDesign) dataSetDesign;			
			this.dataMartResultSet = dataMartDataSetDesign.getDatamartResultSet( );
			
			// In presentation mode with a results ID, the constructor stops here: no linked query
			// runs and no metadata is read, because produceQueryResults replays the stored results
			// instead.
			if ( queryDefn.getQueryResultsID( ) != null
					&& dataEngine.getContext( ).getMode( ) == DataEngineContext.MODE_PRESENTATION )
			{
				return;	
			}
			
			// The linked query runs only when the design supplies no iterator and references a
			// LinkedDataSetDesign; in every other case dataMartResultSet keeps the design's value,
			// which may be null.
			if( dataMartResultSet == null
					&& ( dataMartDataSetDesign.getReferencedDataSet( ) instanceof LinkedDataSetDesign ) )
			{
				//datamart case
				IColumnDefinition[]  selectedColumns = null;
				// A null or empty projection is treated the same way: no bindings are added to the
				// linked query.
				if ( ((IDataMartDataSetDesign)dataSetDesign).getProjectedColumns()!= null 
					&& ((IDataMartDataSetDesign)dataSetDesign).getProjectedColumns().length > 0 )
				{
					selectedColumns = ((IDataMartDataSetDesign)dataSetDesign).getProjectedColumns();
				}
				
				QueryDefinition qd = new QueryDefinition( );
				qd.setName( queryDefn.getName( ) );
				if ( selectedColumns != null )
				{
					for ( IColumnDefinition defn : selectedColumns )
					{
						// Each binding is named after the projected column and reads that column
						// from the data set row, so projecting AMOUNT yields a binding AMOUNT over
						// the row's AMOUNT column, typed as projected.
						Binding binding = new Binding( defn.getColumnName( ) );
						binding.setExpression( new ScriptExpression( ExpressionUtil.createDataSetRowExpression(defn.getColumnName( ))) );
						binding.setDataType( defn.getDataType( ) );
						qd.addBinding( binding );
					}
				}
				
				// Runs with no parent results; only the result iterator is kept.
				IQueryResults qr = new PreparedLinkedDataSetQuery( dataEngine, 
						qd, dataMartDataSetDesign.getReferencedDataSet( ),
						this.appContext, this.contextVisitor ).execute( null );
				this.dataMartResultSet = qr.getResultIterator( );
			}
			
			if( dataMartResultSet!= null )
			{
				try
				{
					// A metadata failure is reported as a DataException carrying a message key
					// instead of the original exception.
					this.dataMartMetadata = dataMartResultSet.getResultMetaData( );
				}
				catch ( BirtException e )
				{
					throw new DataException("odaconsumer.CannotGetResultSetMetaData" );
				}
			}
			// Collected only for the exit log entry.
			Object[] params = {dataEngine,queryDefn,dataSetDesign,appContext};
			logger.exiting(PreparedTransientDataMartQuery.class.getName()
					,"PreparedTransientDataMartQuery",params);
		} catch ( BirtException e ) {
			// Any other BirtException from setup is wrapped into a DataException.
			throw DataException.wrap(e);
		}

	}

	/**
	 * The results ID is the one-part form of the query's results ID when QueryResultIDUtil yields
	 * one, otherwise the ID unchanged.
	 */
	protected void initializeExecution(IBaseQueryResults queryResults, Scriptable scope) throws DataException
	{
		String basedID = queryDefn.getQueryResultsID( );
		String onePartID = QueryResultIDUtil.get1PartID( basedID );
		if(onePartID == null)
			realBasedQueryID = basedID;
		else
			realBasedQueryID = onePartID;
	}
	
	/**
	 * Builds a StreamManager for this query's results ID and clears the old streams stored under
	 * it.
	 */
	private void cleanUpOldRD( ) throws DataException
	{
		StreamManager streamManager = new StreamManager( dataEngine.getContext( ),
				new QueryResultInfo( queryDefn.getQueryResultsID( ), null, 0 ) );
		streamManager.clearOldStreamsForIV( );
	}
	
	/**
	 * Each call returns a new executor; produceQueryResults hands it to doPrepare.
	 */
	protected QueryExecutor newExecutor() throws DataException
	{
		return new TransientQueryExecutor( );
	}
	
	/**
	 * This query exposes no parameter metadata and returns null.
	 */
	public Collection getParameterMetaData() throws DataException {
		return null;
	}

	protected IQueryResults produceQueryResults(
			 IBaseQueryResults parent, Scriptable scope ) throws DataException
	{
		// This is the same condition the constructor uses for its early return. It rebuilds the
		// stored results through DummyPreparedQuery, passing target group instances only when
		// execution hints exist.
		if ( queryDefn.getQueryResultsID( ) != null
				&& dataEngine.getContext( ).getMode( ) == DataEngineContext.MODE_PRESENTATION )
		{
			DummyPreparedQuery dummyQuery = new DummyPreparedQuery( queryDefn,
					dataEngine.getSession( ),
					dataEngine.getContext( ),
					queryDefn.getQueryExecutionHints( ) != null ? queryDefn.getQueryExecutionHints( )
							.getTargetGroupInstances( ) : null );
			return dummyQuery.execute( parent, scope );
		}
		else
		{
			// Otherwise the query runs through a new TransientQueryExecutor, and the results are
			// tagged with the ID computed in initializeExecution.
			QueryResults queryResults = preparedQuery.doPrepare( parent,
					scope,
					newExecutor( ),
					this );
			queryResults.setID( this.realBasedQueryID );
			return queryResults;
		}	
	}	
	
	@Override
	public IQueryResults execute( IBaseQueryResults parent, Scriptable scope )
	throws DataException
	{
		// Computes realBasedQueryID first, since produceQueryResults tags the results with it.
		this.initializeExecution( parent, scope );
		return super.execute( parent,scope );
	}
	
	/**
	 * Executor that feeds the datamart iterator into the engine in place of a data source query.
	 */
	public class TransientQueryExecutor extends PreparedDataSourceQuery.DSQueryExecutor
	{
		private IPreparedDSQuery odiPreparedQuery;
		
		public TransientQueryExecutor()
		{
			super();
		}
		
		public IPreparedDSQuery getPreparedOdiQuery()
		{
			return odiPreparedQuery;
		}
		
		/**
		 * Uses a new data source instance from NewInstanceHelper rather than one built from a data
		 * source design.
		 */
		protected IDataSource createOdiDataSource() throws DataException
		{
			return NewInstanceHelper.newDataSource( );
		}
				
		/**
		 * Throws when there is no iterator, which happens when the constructor returned early or
		 * neither the design nor a linked query supplied one.
		 */
		protected IQuery createOdiQuery( ) throws DataException
		{
	        if( dataMartResultSet == null )
	        	throw new DataException( "data.datamart.failLoadDataSet" );
			try
			{
				// Stored on the outer query so that getResultMetaData can describe the same
				// columns.
				PreparedTransientDataMartQuery.this.resultClass = initializeResultClass();
				return new TransientDataSetQuery (dataMartResultSet, PreparedTransientDataMartQuery.this.resultClass );
			}
			catch( BirtException e )
			{
				throw new DataException( "data.datamart.failLoadDataSet" );
			}
		}
		
        /**
         * Column order is original or projected columns first, then the inner row ID column
         * (update mode only), then computed columns. Each hint then updates label, alias, analysis
         * type, index and compression flags on the first column with the same name; a hint that
         * names no column changes nothing.
         */
        private IResultClass initializeResultClass( )
				throws BirtException
		{
			List<ResultFieldMetadata> projectedColumns = new ArrayList<ResultFieldMetadata>( );
			
			addOriginalMetadata( dataMartMetadata, projectedColumns );
			
			// Add the computed columns.
			addComputedColumn( projectedColumns );

			//build result class with new column names.
			if ( dataSet.getResultSetHints( ) != null )
			{
				List hintList = dataSet.getResultSetHints( );
				for ( int i = 0; i < hintList.size( ); i++ )
				{
					IColumnDefinition columnDefinition = (IColumnDefinition) hintList.get( i );
					for ( int j = 0; j < projectedColumns.size( ); j++ )
					{
						ResultFieldMetadata resultFieldMetadata = projectedColumns.get( j );
						if ( columnDefinition.getColumnName( )
								.equals( resultFieldMetadata.getName( ) ) )
						{
							resultFieldMetadata.setLabel( columnDefinition.getDisplayName( ) );
							resultFieldMetadata.setAlias( columnDefinition.getAlias( ) );
							resultFieldMetadata.setAnalysisType( columnDefinition.getAnalysisType( ) );
							resultFieldMetadata.setIndexColumn( columnDefinition.isIndexColumn( ) );
							resultFieldMetadata.setCompressedColumn( columnDefinition.isCompressedColumn( ) );
							break;
						}
					}
				}
			}
			return new ResultClass( projectedColumns );
		}
        
        /**
         * Returns metadata built from the outer resultClass, so createOdiQuery must have run
         * first.
         */
        public IResultMetaData getResultMetaData( ) throws DataException
		{
			return new ColumnBindingMetaData( baseQueryDefn, PreparedTransientDataMartQuery.this.resultClass );
		}
        
        /**
         * With a projection, columns follow projection order and take their index from it. A
         * projected name matches a metadata column by name or alias, the first match wins, and
         * unmatched names are dropped. Projecting [B, A] over columns [A, B, C] gives B at index 0
         * and A at index 1, with C left out. Without a projection, every metadata column is added
         * with its 1-based position.
         */
        private void addOriginalMetadata( IResultMetaData meta,
				List projectedColumns ) throws BirtException
		{
			if ( meta == null )
				return;
			IColumnDefinition[] selectedColumns = null;
			if ( ( (IDataMartDataSetDesign) dataSetDesign ).getProjectedColumns( ) != null
					&& ( ( (IDataMartDataSetDesign) dataSetDesign ).getProjectedColumns( ).length > 0 ) )
			{
				selectedColumns = ((IDataMartDataSetDesign) dataSetDesign).getProjectedColumns( );
			}
			if ( selectedColumns != null && selectedColumns.length > 0 )
			{
				 
				for ( int index = 0; index < selectedColumns.length; index++ )
				{
					for ( int i = 1; i <= meta.getColumnCount( ); i++ )
					{
						if ( selectedColumns[index].getColumnName( )
								.equals( meta.getColumnName( i ) )
								|| selectedColumns[index].getColumnName( )
										.equals( meta.getColumnAlias( i ) ) )
						{
							ResultFieldMetadata rfm = new ResultFieldMetadata( index,
									selectedColumns[index].getColumnName( ),
									selectedColumns[index].getAlias( ),
									DataType.getClass( meta.getColumnType( i ) ),
									meta.getColumnTypeName( i ),
									false, selectedColumns[index].getAnalysisType( ),
									selectedColumns[index].getAnalysisColumn( ),
									selectedColumns[index].isIndexColumn( ),
									selectedColumns[index].isCompressedColumn( ) );
							projectedColumns.add( rfm );
							break;
						}
					}
				}
			}
			else
			{
				// Add original columns.
				for ( int i = 1; i <= meta.getColumnCount( ); i++ )
				{
					ResultFieldMetadata rfm = new ResultFieldMetadata( i,
							meta.getColumnName( i ),
							meta.getColumnLabel( i ),
							DataType.getClass( meta.getColumnType( i ) ),
							meta.getColumnTypeName( i ),
							false, -1, null, false, false );
					rfm.setAlias( meta.getColumnAlias( i ) );
					projectedColumns.add( rfm );
				}
			}

			// In update mode, non-summary queries get an extra Integer column under the inner row
			// ID name, which TransientDataMartPopulator fills with the iterator's row index.
			if ( getSession( ).getEngineContext( ).getMode( ) == DataEngineContext.MODE_UPDATE )
			{
				if ( !( baseQueryDefn instanceof IQueryDefinition )
						|| !( (IQueryDefinition) baseQueryDefn ).isSummaryQuery( ) )
				{
					// Add only in case of non-summary query.
					ResultFieldMetadata rfm = new ResultFieldMetadata( 0,
							"_$$_dte_inner_row_id_$$_",
							null,
							Integer.class,
							null,
							true, -1 );
					projectedColumns.add( rfm );
				}
			}
		}
		
		/**
		 * Appends one entry per computed column, indexed by its position in that list, with the
		 * column name used as both name and label and no native type name.
		 */
		private void addComputedColumn( List projectedColumns )
		{
			if ( dataSet.getComputedColumns( ) != null )
			{
				for ( int i = 0; i < dataSet.getComputedColumns( )
						.size( ); i++ )
				{
					IComputedColumn cc = (IComputedColumn) dataSet.getComputedColumns( )
							.get( i );
					projectedColumns.add( new ResultFieldMetadata( i,
							cc.getName( ),
							cc.getName( ),
							DataType.getClass( cc.getDataType( ) ),
							null,
							true, -1 ) );
				}
			}
		}
		
        /**
         * On a cache hit, the rows come from a DataSourceQuery that copies the expression
         * processor, fetch events, max rows, ordering, grouping and query definition from the
         * TransientDataSetQuery that createOdiQuery built.
         */
        protected IResultIterator executeOdiQuery(IEventHandler handler)throws DataException
		{
			if ( doesLoadFromCache() )
			{
				DataSourceQuery dsQuery = new DataSourceQuery( dataEngine.getSession( ) );
				TransientDataSetQuery transientQuery = (TransientDataSetQuery) odiQuery;
				prepareCacheQuery(dsQuery);
				
				dsQuery.setExprProcessor( transientQuery.getExprProcessor( ) );
					
				List fetchEvents = transientQuery.getFetchEvents( );
				if (fetchEvents != null)
				{
					for (int i=0; i<fetchEvents.size(); i++)
						dsQuery.addOnFetchEvent((IResultObjectEvent)fetchEvents.get(i));
				}
				dsQuery.setMaxRows( transientQuery.getMaxRows( ) );
				dsQuery.setOrdering( toList( transientQuery.getOrdering( ) ) );
				dsQuery.setGrouping( toList( transientQuery.getGrouping( ) ) );
				
				dsQuery.setQueryDefinition( transientQuery.getQueryDefinition( ) );
				
				return dsQuery.execute( handler );
			}
			else
			{
				// On a cache miss, the result class is built again and rows are read from the
				// datamart iterator through TransientDataMartPopulator.
				IResultClass odiResultClass = null;
				try
				{
					odiResultClass = initializeResultClass( );
				}
				catch ( BirtException e1 )
				{
				}
				IDataSetPopulator populator = new TransientDataMartPopulator( dataMartResultSet,
								odiResultClass );

				DataSetCacheManager dscm = dataEngine.getSession( )
						.getDataSetCacheManager( );
				// Registers the current data source design and data set design with the session's
				// cache manager before the result set is built.
				dscm.setDataSourceAndDataSet( dataEngine.getDataSourceDesign( dataSetDesign.getDataSourceName( ) ),
						dataSetDesign, null, dscm.getCurrentAppContext( ) );

				// When the cache is to be written, the populator is wrapped in DataSetToCache so
				// that rows are stored as they are read.
				if ( !doesSaveToCache() )
				{
					return new CachedResultSet( (BaseQuery) odiQuery,
							odiResultClass,
							populator,
							handler,
							dataEngine.getSession( ) );
				}
				else
				{
					return new CachedResultSet( (BaseQuery) odiQuery,
							odiResultClass,
							new DataSetToCache( populator,
									odiResultClass,
									dataEngine.getSession( ) ),
							handler,
							dataEngine.getSession( ) );
				}
			}
		}
        
        /**
         * Returns null for a null array; otherwise a new list with the same elements in the same
         * order.
         */
        private List toList( Object[] obs )
		{
			if ( obs == null )
				return null;
			List obList = new ArrayList( );
			for ( int i = 0; i < obs.length; i++ )
			{
				obList.add( obs[i] );
			}
			return obList;
		}
        
        /**
         * The cache decision is keyed on the data source design, the data set design and the
         * application context.
         */
        private boolean doesLoadFromCache() throws DataException
        {
        	return getDataSetCacheManager( ).doesLoadFromCache( dataEngine.getDataSourceDesign( dataSetDesign.getDataSourceName( ) ),
					dataSetDesign,
					null,
					appContext );
        }

        private boolean doesSaveToCache() throws DataException
        {
        	return getDataSetCacheManager( ).doesSaveToCache( );
        }
	}
}
