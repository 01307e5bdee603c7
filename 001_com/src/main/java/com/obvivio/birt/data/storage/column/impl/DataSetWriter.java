/*
 * Stores a result set in a column store, one value writer per column, through a buffer that fills
 * until a memory budget is spent, is then sorted, and is then written. Each flush runs three steps
 * in order: sortBufferedRows orders the batch by its run-length columns, popDictionary turns
 * batch-local codes into dictionary codes, and popWriters sends values to the writers, index
 * writers and auxiliary index creators. In create mode the first flush also runs popColumnsType,
 * which gives each column its storage type from size estimates over that batch. Callers make any
 * number of save calls and then close, which flushes the rest and writes the metadata head.
 * JSDataSetRowObject shows the last written row to scripts.
 */
package com.obvivio.birt.data.storage.column.impl;

import com.obvivio.birt.data.storage.column.ColumnStoreFactory;
import com.obvivio.birt.data.storage.column.IAutoWriter;
import com.obvivio.birt.data.storage.column.IColumnStoreMetadata;
import com.obvivio.birt.data.storage.column.IValueWriter;
import com.obvivio.birt.data.storage.column.IndexFactory;
import com.obvivio.birt.data.storage.column.block.BlockFactory;
import com.obvivio.birt.data.storage.column.block.IBlockMetadata;
import com.obvivio.birt.data.storage.column.block.IDictionary;
import com.obvivio.birt.data.storage.column.block.impl.ByteArrayBTreeBasedDictionary;
import com.obvivio.birt.data.storage.column.block.impl.Dictionary;
import com.obvivio.birt.data.storage.column.block.impl.DummyDictionary;
import com.obvivio.birt.data.storage.column.util.DataSetSortUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.script.JavascriptEvalUtil;
import org.eclipse.birt.data.engine.api.IColumnDefinition;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.executor.ResultClass;
import org.eclipse.birt.data.engine.executor.ResultFieldMetadata;
import org.eclipse.birt.data.engine.executor.ResultObject;
import org.eclipse.birt.data.engine.executor.cache.CacheUtil;
import org.eclipse.birt.data.engine.executor.cache.ResultSetCache;
import org.eclipse.birt.data.engine.executor.cache.SizeOfUtil;
import org.eclipse.birt.data.engine.impl.DataEngineSession;
import org.eclipse.birt.data.engine.impl.IQueryOptimizeHints;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;
import org.eclipse.birt.data.engine.impl.index.IAuxiliaryIndexCreator;
import org.eclipse.birt.data.engine.impl.index.IIndexSerializer;
import org.eclipse.birt.data.engine.odi.IResultClass;
import org.eclipse.birt.data.engine.odi.IResultObject;
import org.eclipse.birt.data.engine.script.JSColumnMetaData;
import org.eclipse.birt.data.engine.storage.IDataSetWriter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class DataSetWriter implements IDataSetWriter
{
	private StreamManager streamMgr;
	private IResultClass rsmeta;
	private Map<?, ?> appContext;
	private DataEngineSession dteSession;
	/**
	 * One writer per column at index field position minus one; AUTO columns have none until
	 * popColumnsType or initEmptyResultSet creates it.
	 */
	private IValueWriter[] writers;
	/**
	 * Holds an entry only for columns the result class marks as index columns; every other slot is
	 * null.
	 */
	private IIndexSerializer[] idxWriters;
	private IColumnStoreMetadata metadata;
	/**
	 * Set in create mode when any column's type is AUTO, and cleared in update mode.
	 */
	private boolean autoDetectType;

	// used for auto detect
	private List<BufferedRow> bufferedRows;
	private BufferedRowMetadata bufferedRowMeta;
	/**
	 * Maps each distinct value to a dense batch-local code 0, 1, 2 and so on, per column; a null
	 * slot means rows of that column hold raw values rather than codes.
	 */
	private HashMap<Object, Integer>[] bufferedCodeMaps;
	/**
	 * Summed estimated size of each column's distinct values, read only by popColumnsType.
	 */
	private long[] bufferedMemoryLength;
	/**
	 * Per column, maps a batch code to the code the dictionary returned, filled by popDictionary
	 * and read by popWriters.
	 */
	private int[][] persistCodeTables;
	private IDictionary[] dictionaries;
	/**
	 * Next unused batch code per column; it is reset to zero after every flush.
	 */
	private int[] bufferedCodes;
	/**
	 * Estimated bytes held by the current batch, built up by bufferRow and compared with
	 * memoryCacheSize.
	 */
	private long memoryUsed;
	private long memoryCacheSize;
	/**
	 * True until the first flush (or close) has given each column its storage type.
	 */
	private boolean columnDetectPhase;
	private boolean closed;
	/**
	 * Row id given to index writers and auxiliary creators; it rises by one for each row written.
	 */
	private int savedRowId;
	/**
	 * Per column, maps a batch code to its raw value for RLE_ENCODE_BLOCK columns, so index
	 * writers still receive raw values.
	 */
	private Object[][] bufferedCodeTables;
	private List<IAuxiliaryIndexCreator> auxiliaryIndexCreators;
	/**
	 * The most recently written row, read by JSDataSetRowObject.
	 */
	private ResultObject resultRow;
	private boolean updateMode;
	private boolean hasRLE;
	/**
	 * Sort keys, built on the first sort and reused for every later batch.
	 */
	private SortKeyOrder[] sortOrders;

	private static Logger logger = Logger.getLogger( DataSetWriter.class.getName( ) );

	// Records the time when Data set writer is created. It's a start time value
	// of data set save.
	private long start = System.currentTimeMillis( );

	/**
	 * Create mode: the result class is trimmed first, so init sizes the new metadata and every
	 * per-column array to the trimmed field count.
	 */
	public DataSetWriter( StreamManager streamManager, IResultClass resultClass,
			Map<?, ?> appContext, DataEngineSession session,
			List<IAuxiliaryIndexCreator> auxIndexs ) throws DataException
	{
		resultClass = reconstructResultClass( streamManager, resultClass,
				appContext );
		this.streamMgr = streamManager;
		this.rsmeta = resultClass;
		this.dteSession = session;
		this.appContext = appContext;
		this.auxiliaryIndexCreators = auxIndexs;
		this.updateMode = false;
		init( );
	}

	/**
	 * Update mode: takes the given writers and reads the stored metadata, so no storage type is
	 * chosen again.
	 */
	protected DataSetWriter( IValueWriter[] valueWriters,
			StreamManager streamManager, IResultClass resultClass,
			Map<?, ?> appContext, DataEngineSession session,
			List<IAuxiliaryIndexCreator> auxIndexs ) throws DataException
	{
		this.streamMgr = streamManager;
		this.rsmeta = resultClass;
		this.dteSession = session;
		this.appContext = appContext;
		this.auxiliaryIndexCreators = auxIndexs;
		this.updateMode = true;
		this.writers = valueWriters;
		init( );
	}

	/**
	 * Drops the columns that the optimize hints list as trimmed for this data set. For example,
	 * with the UID "DataEngine/DataSets/ds1", fields A, B and C, and trimmed columns {B}, the
	 * result class becomes A, C. Without hints, or for other UIDs, the class is returned
	 * unchanged.
	 */
	private IResultClass reconstructResultClass( StreamManager streamManager,
			IResultClass resultClass, Map<?, ?> appContext )
			throws DataException
	{
		IQueryOptimizeHints hints = (IQueryOptimizeHints) appContext.get(
				"org.eclipse.birt.data.internal.optimize.hints" );
		if ( hints == null )
			return resultClass;
		if ( streamManager.getQueryResultUID( )
				.startsWith( "DataEngine/DataSets/" ) )
		{
			String dataSetName = streamManager.getQueryResultUID( )
					.replaceAll( "DataEngine/DataSets/", "" );
			if ( hints.getTrimmedColumns( )
					.get( dataSetName ) != null )
			{
				List<IColumnDefinition> trimmedColumns = hints.getTrimmedColumns( )
						.get( dataSetName );
				if(trimmedColumns != null)
				{
					HashSet<String> columnNames = new HashSet<String>( );
					for ( IColumnDefinition def : trimmedColumns )
						columnNames.add( def.getColumnName( ) );

					List<ResultFieldMetadata> optimizedResultFields = new ArrayList<ResultFieldMetadata>( );
					// Field positions in the result class start at 1.
					for ( int i = 1; i <= resultClass.getFieldCount( ); i++ )
					{
						String name = resultClass.getFieldName( i );
						if ( !columnNames.contains( name ) )
							optimizedResultFields.add( resultClass.getFieldMetaData( i ) );
					}
					resultClass = new ResultClass( optimizedResultFields );
				}
			}
		}
		return resultClass;
	}

	/**
	 * Builds the metadata, the writers and the index writers; in create mode it also records each
	 * column's storage type.
	 */
	private void init( ) throws DataException
	{
		if ( updateMode )
			this.metadata = ColumnStoreFactory.getMetadata( streamMgr );
		else
		{
			this.metadata = ColumnStoreFactory.createMetadata( streamMgr,
					this.rsmeta.getFieldCount( ) );
			this.writers = new IValueWriter[this.rsmeta.getFieldCount( )];
		}
		this.savedRowId = 0;
		this.idxWriters = new IIndexSerializer[rsmeta.getFieldCount( )];
		for ( int i = 1; i <= rsmeta.getFieldCount( ); i++ )
		{
			// The threshold is set just before getColumnStoreType reads it, so the chosen type
			// follows IAutoWriter.DEFAULT_THREHOLD: a positive default makes the column AUTO.
			this.rsmeta.getFieldMetaData( i )
					.setCompressThrehold( IAutoWriter.DEFAULT_THREHOLD );
			HashMap<String, Object> options = new HashMap<String, Object>( );
			options.put( "AUTO_COMPRESS_THREHOLD",
					this.rsmeta.getFieldMetaData( i )
							.getCompressThrehold( ) );

			// The alias is used as the column name when the field has no name.
			String fieldName = this.rsmeta.getFieldName( i ) != null ? this.rsmeta.getFieldName( i )
					: this.rsmeta.getFieldAlias( i );
			if ( updateMode )
				autoDetectType = columnDetectPhase = false;
			else
			{
				short type = getColumnStoreType( rsmeta.getFieldMetaData( i ) );
				metadata.setStorageType( i - 1, fieldName, type );
				// AUTO columns get no writer here; the first flush decides their type.
				if ( type == IColumnStoreMetadata.AUTO )
					autoDetectType = columnDetectPhase = true;
				else
					writers[i - 1] = ColumnStoreFactory.createWriter( type,
							streamMgr,
							fieldName,
							rsmeta.getFieldValueClass( i ),
							options );
			}

			long indexCacheSize = computeIndexCacheSize( );

			// Each index writer gets an equal share of the memory buffer from
			// computeIndexCacheSize.
			if ( rsmeta.isIndexColumn( i ) )
			{
				idxWriters[i - 1] = IndexFactory.createIndex( fieldName,
						rsmeta.getFieldValueClass( i ),
						indexCacheSize,
						streamMgr );
			}
		}
	}

	/**
	 * A positive compress threshold wins over the compressed-column flag; a field with neither is
	 * stored as RAW_BLOCK.
	 */
	private short getColumnStoreType( ResultFieldMetadata fieldMeta )
	{
		if ( fieldMeta.getCompressThrehold( ) > 0 )
			return IColumnStoreMetadata.AUTO;
		if ( fieldMeta.isCompressedColumn( ) )
			return IColumnStoreMetadata.RLE_ENCODE_BLOCK;
		return IColumnStoreMetadata.RAW_BLOCK;
	}

	private void saveHead( ) throws DataException
	{
		this.metadata.close( );
	}

	/**
	 * A non-positive buffer size from the application context is treated as unlimited.
	 */
	private long computeCacheSize( ) throws DataException
	{
		long size = CacheUtil.computeMemoryBufferSize( appContext );
		if ( size <= 0 )
			size = Long.MAX_VALUE;
		return size;
	}

	/**
	 * For example, a 100,000,000 byte buffer and 4 index columns give each index 25,000,000 bytes;
	 * with no index columns the result is 0.
	 */
	private long computeIndexCacheSize( ) throws DataException
	{
		// The memory buffer is shared evenly among the index columns
		int indexColumnCount = 0;
		for ( int i = 1; i <= this.rsmeta.getFieldCount( ); i++ )
			if ( this.rsmeta.isIndexColumn( i ) )
				indexColumnCount++;
		if ( indexColumnCount == 0 )
			return 0;
		else
			return CacheUtil.computeMemoryBufferSize( appContext )
					/ indexColumnCount;

	}

	/**
	 * Buffers one row and flushes the batch first when the memory estimate has reached the cap;
	 * the row that triggered the flush then starts the new batch. Setup happens on the first call.
	 */
	public void save( IResultObject object, int rowId ) throws DataException
	{
		if ( bufferedRows == null )
		{
			// appended rows are numbered on from the stored ones, the first row id given
			if ( updateMode )
				savedRowId = rowId;
			bufferedRows = new ArrayList<BufferedRow>( );
			// Code maps exist only for AUTO and run-length columns; any other column buffers raw
			// values.
			if ( autoDetectType || updateMode )
			{
				bufferedCodeMaps = new HashMap[rsmeta.getFieldCount( )];
				bufferedMemoryLength = new long[rsmeta.getFieldCount( )];
				bufferedCodes = new int[rsmeta.getFieldCount( )];
				dictionaries = new IDictionary[rsmeta.getFieldCount( )];
				for ( int i = 0; i < rsmeta.getFieldCount( ); i++ )
					if ( metadata.getStorageType( metadata.getColumnName( i ) ) == IColumnStoreMetadata.AUTO
							|| metadata.getStorageType( metadata.getColumnName( i ) ) == IColumnStoreMetadata.RLE_ENCODE_BLOCK
							|| metadata.getStorageType( metadata.getColumnName( i ) ) == IColumnStoreMetadata.RLE_INT_BLOCK )
						bufferedCodeMaps[i] = new HashMap<Object, Integer>( );

				// The cap is 90% of the memory buffer, for example 90,000,000 for 100,000,000
				// bytes; a cap of 0 disables flushing until close.
				memoryCacheSize = (long) ( CacheUtil.computeMemoryBufferSize( appContext ) * 0.9 );
				memoryUsed = 0;
				persistCodeTables = new int[rsmeta.getFieldCount( )][];
				bufferedRowMeta = new BufferedRowMetadata( metadata );
				bufferedCodeTables = new Object[rsmeta.getFieldCount( )][];

				if ( updateMode )
				{
					// reopen the existing dictionaries of dictionary encoded columns
					for(int i = 0; i < rsmeta.getFieldCount( ); i++)
						if(metadata.getStorageType( metadata.getColumnName( i ) ) == IColumnStoreMetadata.RLE_ENCODE_BLOCK)
						{
							// In update mode each dictionary-encoded column reopens its stored
							// dictionary, and popDictionary adds this run's values to it.
							dictionaries[i] = new ByteArrayBTreeBasedDictionary(
									streamMgr,
									metadata.getColumnName( i ),
									rsmeta.getFieldValueClass( i+1 ),
									Dictionary.DEFAULT_CACHE_SIZE );
							dictionaries[i].setMode( IDictionary.MODE_ENCODE_UPDATE );
						}
				}
			}

			// Each auxiliary creator is initialized once, with a script row object that reads
			// resultRow as rows are written.
			for ( IAuxiliaryIndexCreator aIndexCreator : auxiliaryIndexCreators )
			{
				aIndexCreator.initialize( rsmeta,
						new JSDataSetRowObject( ) );
			}

		}

		if ( autoDetectType )
		{
			if ( columnDetectPhase )// detect phase
			{
				if ( memoryCacheSize == 0
						|| memoryUsed < memoryCacheSize )
					bufferRow( object, rowId );
				else
				{
					// Types must be decided before sorting, because sortBufferedRows picks its
					// keys from the storage types; popDictionary must run before popWriters, which
					// reads persistCodeTables.
					popColumnsType( );
					sortBufferedRows( );
					popDictionary( );
					popWriters( );
					columnDetectPhase = false;
					memoryUsed = 0;
					Arrays.fill( bufferedCodes, 0 );
					// Storage types have just changed, so the rows buffered next use metadata
					// built from the new types.
					bufferedRowMeta = new BufferedRowMetadata( metadata );
					bufferRow( object, rowId );
				}
			}
			else
			// dict/blk encoding phase
			{
				if ( memoryCacheSize == 0
						|| memoryUsed < memoryCacheSize )
					bufferRow( object, rowId );
				else
				{
					// Later flushes run the same steps without deciding types again.
					sortBufferedRows( );
					popDictionary( );
					popWriters( );
					memoryUsed = 0;
					Arrays.fill( bufferedCodes, 0 );
					bufferRow( object, rowId );
				}
			}
		}
		else
		// non detection phase
		{
			if ( memoryCacheSize == 0
					|| memoryUsed < memoryCacheSize )
				bufferRow( object, rowId );
			else
			{
				sortBufferedRows( );
				popDictionary( );
				popWriters( );
				memoryUsed = 0;
				Arrays.fill( bufferedCodes, 0 );
				bufferRow( object, rowId );
			}
		}
	}

	/**
	 * Resolves each buffered cell to the value its writer expects, feeds the index writers and
	 * auxiliary creators, and then empties the batch.
	 */
	@SuppressWarnings("unchecked")
	private void popWriters( ) throws DataException
	{
		long start = System.currentTimeMillis( );
		// Reverse lookup from batch code to raw value, built for columns whose rows hold codes but
		// whose writers take raw values.
		Object[][] rawValueTable = new Object[writers.length][];
		for ( int i = 0; i < writers.length; i++ )
		{
			short storageType = this.metadata.getStorageType( this.metadata.getColumnName( i ) );
			if ( ( storageType == IColumnStoreMetadata.NORMAL
					|| storageType == IColumnStoreMetadata.RLE_INT_BLOCK || storageType == IColumnStoreMetadata.STRING_COMPRESS )
					&& bufferedCodeMaps[i] != null )
			{
				// For example, the map {"x"→0, "y"→1} becomes ["x", "y"], because codes are dense
				// from 0.
				rawValueTable[i] = new Object[bufferedCodeMaps[i].size( )];
				for ( Map.Entry<Object, Integer> entry : bufferedCodeMaps[i].entrySet( ) )
					rawValueTable[i][entry.getValue( )] = entry.getKey( );
				bufferedCodeMaps[i].clear( );
				// NORMAL and STRING_COMPRESS columns drop their map, so later batches buffer raw
				// values. RLE_INT_BLOCK keeps an emptied map and goes on coding.
				if(storageType == IColumnStoreMetadata.NORMAL
						||storageType == IColumnStoreMetadata.STRING_COMPRESS)
					bufferedCodeMaps[i] = null;
			}
		}

		Object[] rawValues = new Object[writers.length];
		for ( int i = 0; i < bufferedRows.size( ); i++ )
		{
			for ( int j = 0; j < writers.length; j++ )
			{
				if ( this.metadata.getStorageType( this.metadata.getColumnName( j ) ) == IColumnStoreMetadata.RLE_ENCODE_BLOCK )
				{
					// The writer gets the dictionary code, while the index gets the raw value held
					// in bufferedCodeTables.
					int bufferedCode = (Integer) bufferedRows.get( i )
							.getValue( j );
					int pCode = persistCodeTables[j][bufferedCode];
					writers[j].put( pCode );
					rawValues[j] = bufferedCodeTables[j][bufferedCode];
				}
				else if ( this.metadata.getStorageType( this.metadata.getColumnName( j ) ) == IColumnStoreMetadata.RLE_INT_BLOCK )
				{
					Object v = bufferedRows.get( i )
							.getValue( j );
					if ( rawValueTable[j] != null )
					{
						// the raw value is actually stored in place of
						// bufferedCode
						v = rawValueTable[j][( (Integer) v ).intValue( )];
					}
					writers[j].put( v );
					rawValues[j] = v;
				}
				else
				{
					Object v = bufferedRows.get( i )
							.getValue( j );
					if ( rawValueTable[j] != null )
						v = rawValueTable[j][( (Integer) v ).intValue( )];
					writers[j].put( v );
					rawValues[j] = v;
				}
				// Index entries pair the raw value with the running row id.
				if ( idxWriters[j] != null )
					idxWriters[j].put( rawValues[j], savedRowId );
			}

			// resultRow is replaced before the creators run, so scripts read the row being saved.
			resultRow = new ResultObject( rsmeta, rawValues );
			for ( IAuxiliaryIndexCreator aIndexCreator : auxiliaryIndexCreators )
			{
				aIndexCreator.save( resultRow, savedRowId );
			}

			savedRowId++;
		}
		bufferedRows.clear( );
		long end = System.currentTimeMillis( );
		logger.info( "Time used by writter:" + ( end - start ) );
	}

	/**
	 * For each RLE_ENCODE_BLOCK column, inserts the batch's distinct values into the dictionary in
	 * BufferedValue order and records the code returned for each batch code. For example, if the
	 * batch codes are "b"→0 and "a"→1 and sorting puts "a" first, persistCodeTables gets slot 1 =
	 * code of "a" and slot 0 = code of "b".
	 */
	@SuppressWarnings("unchecked")
	private void popDictionary( ) throws DataException
	{
		long start = System.currentTimeMillis( );
		for ( int i = 0; i < rsmeta.getFieldCount( ); i++ )
		{
			if ( this.metadata.getStorageType( this.metadata.getColumnName( i ) ) == IColumnStoreMetadata.RLE_ENCODE_BLOCK )
			{
				persistCodeTables[i] = new int[bufferedCodeMaps[i].size( )];
				bufferedCodeTables[i] = new Object[bufferedCodeMaps[i].size( )];
				BufferedValue[] distinctValues = new BufferedValue[bufferedCodeMaps[i].size( )];

				// Batch codes are dense, so each entry fills exactly one array slot.
				for ( Map.Entry<Object, Integer> entry : bufferedCodeMaps[i].entrySet( ) )
					distinctValues[entry.getValue( )] = new BufferedValue( entry.getKey( ),
							entry.getValue( ) );
				Arrays.sort( distinctValues );
				for ( int j = 0; j < distinctValues.length; j++ )
				{
					Integer pCode = (Integer) dictionaries[i].put( distinctValues[j] );
					persistCodeTables[i][distinctValues[j].getPosition( )] = pCode.intValue( );
					bufferedCodeTables[i][distinctValues[j].getPosition( )] = distinctValues[j].getValue( );
				}
				// The map is cleared so the next batch numbers its values from 0 again, matching
				// the bufferedCodes reset in save.
				bufferedCodeMaps[i].clear( );
			}
		}
		long end = System.currentTimeMillis( );
		logger.info( "Time used to populate dictonary:" + ( end - start ) );
	}

	/**
	 * Assigns a new storage type and writer to every column, not only to AUTO ones. Columns
	 * without a code map become NORMAL, or STRING_COMPRESS.
	 */
	private void popColumnsType( ) throws DataException
	{
		for ( int i = 0; i < rsmeta.getFieldCount( ); i++ )
		{
			String fieldName = this.metadata.getColumnName( i );
			// compare the memory usage and determine whether using dictionary
			boolean shouldTryEncoding;
			if ( bufferedCodeMaps[i] == null )
				shouldTryEncoding = false;
			else
			{
				// dataSize estimates a dictionary: the distinct values plus 8 bytes for each row.
				// encodingSize estimates storing each row raw: the average distinct size times the
				// row count. For example, 1000 rows with 10 distinct values totalling 1000 bytes
				// give 9000 against 100000, so encoding is chosen.
				long dataSize = bufferedMemoryLength[i]
						+ 8
						* bufferedRows.size( );
				long encodingSize = (long) ( bufferedMemoryLength[i] * ( (float) ( bufferedRows.size( ) ) / bufferedCodeMaps[i].size( ) ) );
				shouldTryEncoding = encodingSize > dataSize;
			}
			if ( shouldTryEncoding )
			{
				short storageType = IColumnStoreMetadata.RLE_ENCODE_BLOCK;
				// A String column may be switched to STRING_COMPRESS instead.
				storageType = examForStringCompression( i, storageType );
				if ( storageType == IColumnStoreMetadata.STRING_COMPRESS )
				{
					this.metadata.setStorageType( i, fieldName, storageType );
					dictionaries[i] = null;
					writers[i] = ColumnStoreFactory.createWriter( storageType,
							streamMgr,
							metadata.getColumnName( i ),
							rsmeta.getFieldValueClass( i + 1 ) );
				}
				else
				{
					this.metadata.setStorageType( i, fieldName, storageType );
					// The dictionary stores the values; the block writer gets a DummyDictionary
					// because popWriters hands it codes the dictionary has already produced.
					dictionaries[i] = new ByteArrayBTreeBasedDictionary(
							streamMgr,
							metadata.getColumnName( i ),
							rsmeta.getFieldValueClass( i + 1 ),
							Dictionary.DEFAULT_CACHE_SIZE );

					IBlockMetadata meta = BlockFactory.createBlockMetadata( streamMgr,
							fieldName,
							BlockFactory.RUN_LENGTH_ENCODING,
							BlockFactory.DEFAULT_BLOCK_SIZE,
							rsmeta.getFieldValueClass( i + 1 ) );

					HashMap<String, Object> opt = new HashMap<String, Object>( );
					opt.put( "RUNLENGTH_SIZE", (short) 0 );
					opt.put( "VALUE_SIZE", (short) 0 );
					meta.setBlockDesc( BlockFactory.createBlockDesciptor( meta,
							opt ) );
					writers[i] = new BlockWriter( streamMgr,
							metadata.getColumnName( i ),
							rsmeta.getFieldValueClass( i + 1 ),
							new DummyDictionary( ),
							meta );
				}
			}
			else
			{
				short storageType = IColumnStoreMetadata.NORMAL;
				storageType = examForStringCompression( i, storageType );
				this.metadata.setStorageType( i, fieldName, storageType );
				dictionaries[i] = null;
				writers[i] = ColumnStoreFactory.createWriter( storageType,
						streamMgr,
						metadata.getColumnName( i ),
						rsmeta.getFieldValueClass( i + 1 ) );
			}
			// Cleared because only the detecting batch is measured.
			bufferedMemoryLength[i] = 0l;
		}
	}

	/**
	 * Chooses STRING_COMPRESS for String columns only. The batch must hold at least 10000 rows,
	 * rows per distinct value (integer division) must be at most 10, and the sampled distinct
	 * values must average at least 2 space-separated words.
	 */
	@SuppressWarnings("unchecked")
	private short examForStringCompression( int i, short storageType ) throws DataException
	{
		if ( rsmeta.getFieldValueClass( i + 1 ) == String.class )
		{
			// For example, 20000 rows over 5000 distinct values give 4, which goes on to the
			// sampling step.
			if ( bufferedRows.size( ) / bufferedCodeMaps[i].size( ) > 10 )
				return storageType;
			if ( bufferedRows.size( ) < 10000 )
				return storageType;
			// Both counters start at 1, so up to 9999 values are sampled. For example, 5000 values
			// of 3 words each give 15001 / 5001 = 2, which picks STRING_COMPRESS. Null keys raise
			// the count but add no words.
			int totalCount = 1;
			int sampleStringSplitCount = 1;
			Iterator<Object> it = bufferedCodeMaps[i].keySet( ).iterator( );
			while ( it.hasNext( ) && totalCount < 10000 )
			{
				totalCount++;
				Object o = it.next( );
				if ( o != null )
					sampleStringSplitCount += o.toString( )
							.split( " " ).length;
			}

			if ( sampleStringSplitCount / totalCount >= 2 )
				storageType = IColumnStoreMetadata.STRING_COMPRESS;
		}
		return storageType;
	}

	private void sortBufferedRows( )
	{
		long start = System.currentTimeMillis( );
		// The keys are fixed at the first sort: run-length columns, each carrying its distinct
		// count, in SortKeyOrder's order. Later batches reuse these keys even though their code
		// maps have changed.
		if ( this.sortOrders == null )
		{
			this.hasRLE = false;
			List<SortKeyOrder> temp = new ArrayList<SortKeyOrder>( rsmeta.getFieldCount( ) );
			for ( int i = 0; i < rsmeta.getFieldCount( ); i++ )
			{
				short storageType = this.metadata.getStorageType( this.metadata.getColumnName( i ) );
				if ( storageType == IColumnStoreMetadata.RLE_ENCODE_BLOCK
						|| storageType == IColumnStoreMetadata.RLE_INT_BLOCK )
				{
					temp.add( new SortKeyOrder( i,
							bufferedCodeMaps[i].size( ) ) );
					this.hasRLE = true;
				}
			}
			this.sortOrders = temp.toArray( new SortKeyOrder[0] );
			Arrays.sort( this.sortOrders );
		}
		// With no run-length column, rows stay in arrival order.
		if ( this.hasRLE )
			DataSetSortUtil.sort( bufferedRows, rsmeta, sortOrders );
		long end = System.currentTimeMillis( );
		logger.info( "Time for sort [" + bufferedRows.size( ) + "] rows:"
				+ ( end - start ) );
	}

	/**
	 * Reads each field by its driver position, or by its custom position when the driver position
	 * is -1. It stores either the raw value or a batch code, and adds an estimate of its size to
	 * memoryUsed.
	 */
	private void bufferRow( IResultObject object, int rowId )
			throws DataException
	{
		BufferedRow row = new BufferedRow( bufferedRowMeta );
		for ( int i = 0; i < rsmeta.getFieldCount( ); i++ )
		{
			Object v = object.getFieldValue( rsmeta.getFieldMetaData( i + 1 )
					.getDriverPosition( ) == -1 ? rsmeta.getFieldMetaData( i + 1 )
					.getCustomPosition( ) : rsmeta.getFieldMetaData( i + 1 )
					.getDriverPosition( ) );
			if ( bufferedCodeMaps[i] == null )
			{
				row.setValue( i, v );

				int osize = v != null ? SizeOfUtil.sizeOf( v.getClass( ), v )
						: SizeOfUtil.POINTER_SIZE;
				memoryUsed += osize;
			}
			else
			{
				Integer code = bufferedCodeMaps[i].get( v );
				if ( code == null )
				{
					// The new value takes the next dense code, which keeps the code maps
					// invertible into arrays.
					code = bufferedCodes[i]++;
					bufferedCodeMaps[i].put( v, code );
					int osize = v != null ? SizeOfUtil.sizeOf( v.getClass( ), v )
							: SizeOfUtil.POINTER_SIZE;
					// A new distinct value counts its own size plus two pointers for the map
					// entry; every cell then adds one pointer for its code.
					memoryUsed += osize
							+ SizeOfUtil.POINTER_SIZE
							+ SizeOfUtil.POINTER_SIZE;
					bufferedMemoryLength[i] += osize;
				}
				row.setValue( i, code );
				memoryUsed += SizeOfUtil.POINTER_SIZE;
			}
		}
		memoryUsed += BufferedRow.SIZE_OVERHEAD;
		bufferedRows.add( row );
	}

	/**
	 * Saves rows with ids from 0 in cache order. When the session is stopped it returns at once,
	 * leaving the cache where it stopped; otherwise the cache is rewound to its first row.
	 */
	public void save( ResultSetCache results ) throws DataException
	{
		results.reset( );
		int rowId = 0;
		while ( results.next( ) )
		{
			if ( dteSession.getStopSign( ).isStopped( ) )
				return;
			save( results.getCurrentResult( ), rowId );
			rowId++;
		}
		results.reset( );
		results.moveTo( 0 );
	}

	/**
	 * Gives a NORMAL writer to any column still without one, which happens for AUTO columns when
	 * no row was saved, so close can close every writer.
	 */
	private void initEmptyResultSet( ) throws DataException
	{
		for ( int i = 0; i < this.writers.length; i++ )
			if ( this.writers[i] == null )
			{
				writers[i] = ColumnStoreFactory.createWriter( IColumnStoreMetadata.NORMAL,
						streamMgr,
						metadata.getColumnName( i ),
						rsmeta.getFieldValueClass( i + 1 ) );
				this.metadata.setStorageType( i,
						metadata.getColumnName( i ),
						IColumnStoreMetadata.NORMAL );
			}
	}

	public void close( ) throws DataException
	{
		// A second call does nothing.
		if ( closed )
			return;
		closed = true;
		if ( bufferedRows != null )
		{
			// If no flush has happened yet, the types are decided here from the final batch.
			if ( columnDetectPhase )
				popColumnsType( );
			sortBufferedRows( );
			popDictionary( );
			popWriters( );
		}

		// This must come before saveHead, because it sets storage types in the metadata that
		// saveHead writes.
		initEmptyResultSet( );
		saveHead( );

		for ( int i = 0; i < writers.length; i++ )
		{
			writers[i].close( );
			if ( idxWriters[i] != null )
				idxWriters[i].close( );
			if ( dictionaries != null )
				if ( dictionaries[i] != null )
					dictionaries[i].close( );
		}

		logger.info( "Time used by Data Set Writer:"
				+ ( System.currentTimeMillis( ) - start ) );
	}

	/**
	 * A script view of resultRow for the auxiliary index creators; writes from scripts are
	 * ignored.
	 */
	private class JSDataSetRowObject extends ScriptableObject
	{

		private static final long serialVersionUID = 1L;
		private static final String COLUMN_MD = "columnDefns";
		/** Row id property */
		public static final String ROW_POSITION = "_rowPosition";
		private JSColumnMetaData cachedColumnMetaData;

		JSDataSetRowObject( )
		{
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see org.mozilla.javascript.ScriptableObject#getClassName()
		 */
		public String getClassName( )
		{
			return "DataRow"; //$NON-NLS-1$
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see org.mozilla.javascript.ScriptableObject#getIds()
		 */
		public Object[] getIds( )
		{
			// Column count will vary during enumeration when the data set
			// is unbounded. The caller should reenumerate any time it sees
			// a super set of previous enumeration objects.
			IResultObject obj = resultRow;
			// The ids are three special entries followed by an index and a name for each column.
			// For 2 columns the count is 7: columnDefns, 0, _rowPosition, 1, name1, 2, name2. A
			// name that cannot be read leaves its slot null.
			int columnCount = 0;

			if ( obj != null )
			{
				columnCount = obj.getResultClass( ).getFieldCount( );
			}

			// Special ids at start and then index and name per column.
			int count = 3 + 2 * columnCount;
			int next = 0;

			Object[] ids = new Object[count];

			ids[next++] = COLUMN_MD; // Column meta-data
			ids[next++] = 0;
			ids[next++] = ROW_POSITION;

			if ( columnCount > 0 )
			{
				// Add name and index forms for each column.
				for ( int i = 1; i <= columnCount; ++i )
				{
					ids[next++] = i; // First position is one

					// We allow column names to be aliases or real names
					// here.
					try
					{
						ids[next++] = obj.getResultClass( ).getFieldName( i );
					}
					catch ( DataException e )
					{
						// The name is skipped if it cannot be determined.
					}
				}
			}

			return ids;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see org.mozilla.javascript.ScriptableObject#has(int,
		 * org.mozilla.javascript.Scriptable)
		 */
		public boolean has( int index, Scriptable start )
		{
			IResultObject obj = resultRow;

			// Indexes 0 through the field count are reported as present.
			if ( index >= 0 && obj != null
					&& index <= obj.getResultClass( ).getFieldCount( ) )
			{
				return true;
			}

			return super.has( index, start );
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see org.mozilla.javascript.ScriptableObject#has(java.lang.String,
		 * org.mozilla.javascript.Scriptable)
		 */
		public boolean has( String name, Scriptable start )
		{
			// Handle special properties
			if ( name.equals( COLUMN_MD ) || name.equals( ROW_POSITION ) )
			{
				return true;
			}

			IResultObject obj = resultRow;

			if ( obj != null && obj.getResultClass( ).getFieldIndex( name ) >= 0 )
			{
				return true;
			}

			return super.has( name, start );
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see org.mozilla.javascript.ScriptableObject#get(int,
		 * org.mozilla.javascript.Scriptable)
		 */
		public Object get( int index, Scriptable start )
		{
			try
			{
				// The value is converted for the shared script scope; a BirtException gives null.
				Object value = resultRow.getFieldValue( index );
				return JavascriptEvalUtil.convertToJavascriptValue( value,
						dteSession.getSharedScope( ) );
			}
			catch ( BirtException e )
			{
				// Columns are valid on the data source so this should not
				// happen. If for some reason it does then return null. This
				// can happen if an exception occurs accessing an ODA data
				// source.
			}

			return null;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see org.mozilla.javascript.ScriptableObject#get(java.lang.String,
		 * org.mozilla.javascript.Scriptable)
		 */
		public Object get( String name, Scriptable start )
		{
			// Handle special properties
			if ( name.equals( COLUMN_MD ) )
			{
				return getColumnMetadataScriptable( );
			}
			if ( name.equals( ROW_POSITION ) )
			{
				// Because savedRowId is increased after the creators run, this is the id of the
				// row being saved.
				return savedRowId;
			}

			try
			{
				if(resultRow==null)
					return null;
				Object value = resultRow.getFieldValue( name );
				return JavascriptEvalUtil.convertToJavascriptValue( value,
						dteSession.getSharedScope( ) );
			}
			catch ( BirtException e )
			{
				// The name is not a column; the error is passed on to the
				// script engine.
				throw Context.reportRuntimeError( e.getLocalizedMessage( ) );
			}
		}

		Scriptable getColumnMetadataScriptable( )
		{
			IResultObject obj = resultRow;

			if ( obj != null && obj.getResultClass( ) != null )
			{
				// The metadata wrapper is rebuilt only when the row's result class is a different
				// object.
				if ( cachedColumnMetaData == null
						|| cachedColumnMetaData.getResultClass( ) != obj.getResultClass( ) )
				{
					cachedColumnMetaData = new JSColumnMetaData( obj.getResultClass( ) );
				}

				return cachedColumnMetaData;
			}

			return null;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see org.mozilla.javascript.ScriptableObject#put(java.lang.String,
		 * org.mozilla.javascript.Scriptable, java.lang.Object)
		 */
		public void put( String name, Scriptable start, Object value )
		{
			// Ignore the put.
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see org.mozilla.javascript.ScriptableObject#put(int,
		 * org.mozilla.javascript.Scriptable, java.lang.Object)
		 */
		public void put( int index, Scriptable start, Object value )
		{
			// Ignore the put.
		}

	}
}
