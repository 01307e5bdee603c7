/*
 * Persists a data set's rows to the data mart streams under "DataEngine/DataSets/<name>" when the
 * engine context asks for data mart generation or incremental update, and otherwise returns null
 * without saving anything. processOdiResult picks the mode: doGeneration saves a fresh copy, while
 * doIncrementalUpdate first checks that stored metadata exists and matches the new result class,
 * then passes the stored row count along. Both modes attach an ACL index creator to a stream
 * wrapper, walk the ODI iterator to its end, close it, and return a FakeIResultIterator that
 * exposes only the query results and column metadata. WrappedOdiResult4IncrementalUpdating shifts
 * the row indexes and counts of another ODI iterator.
 */
package org.eclipse.birt.data.engine.impl;

import com.obvivio.birt.data.api.IDataEngineContext;
import com.obvivio.birt.data.impl.datamart.ACLIndexCreator;
import com.obvivio.birt.data.storage.column.impl.DataSetWriter;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Blob;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Logger;

import org.eclipse.birt.core.archive.RAInputStream;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.core.util.IOUtil;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IQueryDefinition;
import org.eclipse.birt.data.engine.api.IQueryResults;
import org.eclipse.birt.data.engine.api.IResultIterator;
import org.eclipse.birt.data.engine.api.IResultMetaData;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.executor.ResultClass;
import org.eclipse.birt.data.engine.executor.cache.ResultSetCache;
import org.eclipse.birt.data.engine.impl.document.QueryResultInfo;
import org.eclipse.birt.data.engine.impl.document.StreamWrapper;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;
import org.eclipse.birt.data.engine.odi.IResultClass;
import org.eclipse.birt.data.engine.odi.IResultObject;
import org.eclipse.birt.data.engine.storage.DataSetStore;
import org.eclipse.birt.data.engine.storage.IDataSetReader;
import org.mozilla.javascript.Scriptable;

public class QueryResultsUtil
{

	/**
	 * Info messages from this class go to the logger named after DataSetWriter.
	 */
	private static Logger logger = Logger.getLogger( DataSetWriter.class.getName( ) );
	
	/**
	 * Returns null for cube creation queries and for any engine option other than the two data
	 * mart modes, so callers must handle a null iterator. An IOException becomes a DataException
	 * carrying its localized message, and any other BirtException is wrapped by
	 * DataException.wrap.
	 */
	public static IResultIterator processOdiResult( DataEngineSession session,
			QueryResults qs, IQueryDefinition query,
			org.eclipse.birt.data.engine.odi.IResultIterator odiResult,
			String dataSetName ) throws DataException
	{
		try {
			if (query instanceof CubeCreationQueryDefinition)
				return null;

			// 5: data mart generation, 6: data mart incremental update
			if (session.getEngineContext( ).getDataEngineOption( ) == IDataEngineContext.GENERATION_OPTION_DATAMAT) {
				return doGeneration( session, qs, query, odiResult, dataSetName );
			} else if (session.getEngineContext( ).getDataEngineOption( ) == IDataEngineContext.INCREMENTAL_UPDATE_OPTION_DATAMAT) {
				return doIncrementalUpdate( session, qs, query, odiResult,
						dataSetName );
			} else {
				return null;
			}
		} catch ( IOException e ) {
			throw new DataException( e.getLocalizedMessage( ), e );
		} catch ( BirtException e ) {
			throw DataException.wrap( e );
		}
	}

	/**
	 * Compares two result classes field by field using 1-based indexes, after first requiring
	 * equal field counts. A name or alias of rc1 passes if it equals either the name or the alias
	 * of rc2, so rc1 name "A" with a null alias matches rc2 name "X" with alias "A". A null name,
	 * alias or value class on rc1 skips that check. The compressed and index flags must be equal
	 * in every case.
	 */
	private static boolean isSameMeta( IResultClass rc1, IResultClass rc2 )
			throws DataException
	{
		if ( rc1.getFieldCount( ) != rc2.getFieldCount( ) )
			return false;

		for ( int i = 1; i <= rc1.getFieldCount( ); i++ )
		{
			if (rc1.getFieldName( i ) != null
					&& !rc1.getFieldName( i )
							.equals( rc2.getFieldName( i ) )
					&& !rc1.getFieldName( i )
							.equals( rc2.getFieldAlias( i ) ))
				return false;
			if (rc1.getFieldAlias( i ) != null
					&& !rc1.getFieldAlias( i )
							.equals( rc2.getFieldAlias( i ) )
					&& !rc1.getFieldAlias( i )
							.equals( rc2.getFieldName( i ) ))
				return false;
			if ( rc1.isCompressedColumn( i ) != ( rc2.isCompressedColumn( i )) )
				return false;
			if ( rc1.isIndexColumn( i )!= ( rc2.isIndexColumn( i )) )
				return false;
			if ( rc1.getFieldValueClass( i ) != null
					&& !rc1.getFieldValueClass( i ).equals( rc2.getFieldValueClass( i ) ))
				return false;
		}
		
		return true;
	}
	
	/**
	 * Requires an existing data set whose metadata stream is non-empty. Both a failure to open
	 * that stream and a zero length raise originalDataSetNotExist for dataSetName.
	 */
	private static IResultIterator doIncrementalUpdate(
			DataEngineSession session, QueryResults qs,
			IQueryDefinition query,
			org.eclipse.birt.data.engine.odi.IResultIterator odiResult,
			String dataSetName ) throws DataException, BirtException,
			IOException
	{
		StreamManager manager = new StreamManager( session.getEngineContext( ),
				new QueryResultInfo( "DataEngine/DataSets/" + dataSetName,
						null,
						0 ) );
		RAInputStream rcIn = null;
		try {
			rcIn = manager.getInStream( DataEngineContext.DATASET_META_STREAM,
					StreamManager.ROOT_STREAM,
					StreamManager.SELF_SCOPE );
		} catch ( DataException e ) {
			throw new DataException( "data.datamart.originalDataSetNotExist",
					dataSetName );
		}
		// The stream is opened here only to measure its length, and it is closed at once.
		long rcLength = rcIn.length( );
		rcIn.close( );
		if ( rcLength <= 0 )
			throw new DataException( "data.datamart.originalDataSetNotExist",
					dataSetName );

		StreamWrapper wrapper = new StreamWrapper( manager,
				manager.getOutStream( DataEngineContext.DATASET_META_STREAM,
						StreamManager.ROOT_STREAM,
						StreamManager.SELF_SCOPE ),
				null,
				null,
				null,
				true );
		
		IResultClass rc = odiResult.getResultClass( );
		
		// Stored metadata is read back using the manager's version and must match the new result
		// class, otherwise the update is refused before any rows are processed.
		IResultClass dataMartRc = new ResultClass( manager.getInStream( DataEngineContext.DATASET_META_STREAM,
				StreamManager.ROOT_STREAM,
				StreamManager.SELF_SCOPE ), manager.getVersion( ) );
		if ( !isSameMeta( rc, dataMartRc ) ) {
			throw new DataException( "data.datamart.incrementalDatasetMetaDataError",
					dataSetName );
		}
		
		int originalRowCount = 0;
		// The reader is created with a map holding a single entry whose key and value are the same
		// string.
		HashMap<String, Object> fakeAppContext = new HashMap<String, Object>();
		fakeAppContext.put( "com.obvivio.birt.data.api.IDataContext", "com.obvivio.birt.data.api.IDataContext" );
		IDataSetReader reader = DataSetStore.createReader( manager, rc, false, fakeAppContext );
		// With no reader, the stored row count is the first int of the data stream. When a reader
		// exists, it is closed straight away and originalRowCount stays 0.
		if ( reader == null ) {
			RAInputStream dataSetInputStream = manager.getInStream( DataEngineContext.DATASET_DATA_STREAM,
					StreamManager.ROOT_STREAM,
					StreamManager.SELF_SCOPE );
			originalRowCount = IOUtil.readInt( dataSetInputStream );
			dataSetInputStream.close( );
		} else {
			reader.close( );
		}
		// The true flag sets the ACL index creator up for incremental mode; doGeneration passes
		// false.
		wrapper.addAuxiliaryIndexCreator( new ACLIndexCreator( session,
				query,
				manager,
				true ) );
		// The wrapper and the stored row count are handed over before any rows are walked.
		odiResult.incrementalUpdate( wrapper, originalRowCount, false );
		// Advances through the remaining rows until none is current or the session stop sign is
		// raised, then closes the ODI iterator.
		while ( odiResult.getCurrentResult( ) != null
				&& !session.getStopSign( ).isStopped( ) ) {
			odiResult.next( );
		}
		odiResult.close( );
		
		// The returned iterator holds no rows of its own.
		return new FakeIResultIterator( qs, odiResult, query );
	}

	/**
	 * Writes a new data mart copy without checking for earlier content, and logs the elapsed
	 * milliseconds of the whole save.
	 */
	private static IResultIterator doGeneration( DataEngineSession session,
			QueryResults qs, IQueryDefinition query,
			org.eclipse.birt.data.engine.odi.IResultIterator odiResult,
			String dataSetName ) throws DataException, BirtException,
			IOException
	{
		long start = System.currentTimeMillis( );

		StreamManager manager = new StreamManager( session.getEngineContext( ),
				new QueryResultInfo( "DataEngine/DataSets/" + dataSetName,
						null,
						0 ) );
		
		StreamWrapper wrapper = new StreamWrapper( manager,
				manager.getOutStream( DataEngineContext.DATASET_META_STREAM,
						StreamManager.ROOT_STREAM,
						StreamManager.SELF_SCOPE ),
				null,
				null,
				null,
				true );
		wrapper.addAuxiliaryIndexCreator( new ACLIndexCreator( session,
				query,
				manager,
				false ) );

		// The wrapper is registered through doSave before the rows are walked, so the loop below
		// runs with it in place.
		odiResult.doSave( wrapper, false );
		
		while ( odiResult.getCurrentResult( ) != null
				&& !session.getStopSign( ).isStopped( ) ) {
			odiResult.next( );
		}
		odiResult.close( );

		logger.info( "BDO Data Set Generation Time:"
				+ ( System.currentTimeMillis( ) - start ) );
		
		return new FakeIResultIterator( qs, odiResult, query );
	}

	/**
	 * Placeholder returned after a data mart save. Value getters return null, positions and group
	 * levels return 0, and next, isEmpty, isFirst, isBeforeFirst and findGroup return false, while
	 * moveTo, skipToEnd and close do nothing. Only getQueryResults and getResultMetaData return
	 * real data.
	 */
	private static final class FakeIResultIterator implements IResultIterator
	{
		private final QueryResults qs;
		private final org.eclipse.birt.data.engine.odi.IResultIterator odiResult;
		private final IQueryDefinition query;

		private FakeIResultIterator( QueryResults qs,
				org.eclipse.birt.data.engine.odi.IResultIterator odiResult,
				IQueryDefinition query )
		{
			this.qs = qs;
			this.odiResult = odiResult;
			this.query = query;
		}

		public boolean findGroup( Object[] groupKeyValues )
				throws BirtException
		{
			return false;
		}

		public BigDecimal getBigDecimal( String name ) throws BirtException
		{
			return null;
		}

		public Blob getBlob( String name ) throws BirtException
		{
			return null;
		}

		public Boolean getBoolean( String name ) throws BirtException
		{
			return null;
		}

		public byte[] getBytes( String name ) throws BirtException
		{
			return null;
		}

		public Date getDate( String name ) throws BirtException
		{
			return null;
		}

		public Double getDouble( String name ) throws BirtException
		{
			return null;
		}

		public int getEndingGroupLevel( ) throws BirtException
		{
			return 0;
		}

		public Integer getInteger( String name ) throws BirtException
		{
			return null;
		}

		public IQueryResults getQueryResults( )
		{
			return qs;
		}

		public int getRowId( ) throws BirtException
		{
			return 0;
		}

		public Scriptable getScope( )
		{
			return null;
		}

		public IResultIterator getSecondaryIterator( String subQueryName,
				Scriptable scope ) throws BirtException
		{
			return null;
		}

		public IResultIterator getSecondaryIterator(
				ScriptContext context, String subQueryName )
				throws BirtException
		{
			return null;
		}

		public int getStartingGroupLevel( ) throws BirtException
		{
			return 0;
		}

		public String getString( String name ) throws BirtException
		{
			return null;
		}

		public boolean isBeforeFirst( ) throws BirtException
		{
			return false;
		}

		public boolean isFirst( ) throws BirtException
		{
			return false;
		}

		public void moveTo( int rowIndex ) throws BirtException
		{
		}

		public void skipToEnd( int groupLevel ) throws BirtException
		{
		}

		public void close( ) throws BirtException
		{

		}

		public IResultMetaData getResultMetaData( )
				throws BirtException
		{
			// Metadata is built on each call from the query and the result class of the ODI
			// iterator, which both callers have already closed.
			return new ColumnBindingMetaData( query, odiResult.getResultClass( ) );
		}

		public int getRowIndex( ) throws BirtException
		{
			return 0;
		}

		public Object getValue( String name ) throws BirtException
		{
			return null;
		}

		public boolean isEmpty( ) throws BirtException
		{
			return false;
		}

		public boolean next( ) throws BirtException
		{
			return false;
		}
	}

	/**
	 * Delegates to another ODI iterator but shifts row positions by startingIndex, as if its rows
	 * followed that many earlier ones.
	 */
	private static class WrappedOdiResult4IncrementalUpdating implements org.eclipse.birt.data.engine.odi.IResultIterator
	{
		private org.eclipse.birt.data.engine.odi.IResultIterator prototype;
		private int startingIndex;
		WrappedOdiResult4IncrementalUpdating(
				org.eclipse.birt.data.engine.odi.IResultIterator prototype, int startingIndex )
		{
			this.prototype = prototype;
			this.startingIndex = startingIndex;
		}
		public IResultClass getResultClass( ) throws DataException
		{
			return this.prototype.getResultClass();
		}
		public boolean next( ) throws DataException
		{
			return prototype.next();
		}
		public void first( int groupingLevel ) throws DataException
		{
			this.prototype.first( groupingLevel );
		}
		public void last( int groupingLevel ) throws DataException
		{
			this.prototype.last( groupingLevel );
		}
		public IResultObject getCurrentResult( ) throws DataException
		{
			return this.prototype.getCurrentResult( );
		}
		public int getCurrentResultIndex( ) throws DataException
		{
			// With startingIndex 100 and a prototype index of 5, this returns 105.
			return prototype.getCurrentResultIndex( ) + this.startingIndex;
		}
		public int getCurrentGroupIndex( int groupLevel ) throws DataException
		{
			return this.prototype.getCurrentGroupIndex( groupLevel );
		}
		public int getStartingGroupLevel( ) throws DataException
		{
			return this.prototype.getStartingGroupLevel( );
		}
		public int getEndingGroupLevel( ) throws DataException
		{
			return this.prototype.getEndingGroupLevel( );
		}
		public void close( ) throws DataException
		{
			this.prototype.close( );
		}
		public int[] getGroupStartAndEndIndex( int groupLevel )
				throws DataException
		{
			return this.prototype.getGroupStartAndEndIndex( groupLevel );
		}
		public Object getAggrValue( String aggrName ) throws DataException
		{
			// Aggregate values are not available through this wrapper.
			throw new UnsupportedOperationException( );
		}
		public ResultSetCache getResultSetCache( )
		{
			return this.prototype.getResultSetCache( );
		}
		public int getRowCount( ) throws DataException
		{
			// The prototype's rows plus the offset, so 20 rows with startingIndex 100 gives 120.
			return this.prototype.getRowCount( ) + this.startingIndex;
		}
		public IExecutorHelper getExecutorHelper( )
		{
			return this.prototype.getExecutorHelper( );
		}
		public void doSave( StreamWrapper streamsWrapper,
				boolean isSubQuery ) throws DataException
		{
			this.prototype.doSave( streamsWrapper, isSubQuery );
		}
		public void incrementalUpdate( StreamWrapper streamsWrapper,
				int rowCount, boolean isSubQuery ) throws DataException
		{
			throw new UnsupportedOperationException();
		}
	};
}
