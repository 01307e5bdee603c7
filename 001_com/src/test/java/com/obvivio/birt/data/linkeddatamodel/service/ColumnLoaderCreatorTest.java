/*
 * Builds a temporary report document holding a scripted 3000-row "orders" data set with a row ACL.
 * It reads the stored rows back once into `stored`, then checks that the loaders and dictionaries
 * from ColumnLoaderCreator, the two data feeders and LinkedDataModelCacheServer reproduce those
 * rows. The static reader, context, stream manager, result class and row copy are shared by every
 * test. They are filled in generateDataMart before any test runs and released in close after the
 * last one.
 */
package com.obvivio.birt.data.linkeddatamodel.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obvivio.birt.data.impl.datamart.ACLUtil;
import com.obvivio.birt.data.engine.impl.index.BTreeIndex;
import com.obvivio.birt.data.linkeddatamodel.api.IBaseColumnLoader;
import com.obvivio.birt.data.linkeddatamodel.api.IColumnDictionary;
import com.obvivio.birt.data.linkeddatamodel.api.IColumnLoader;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSetDataDictionary;
import com.obvivio.birt.data.linkeddatamodel.api.IRLEColumnLoader;
import com.obvivio.birt.data.linkeddatamodel.api.server.DataSetDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.LinkedDataModelCacheServer;
import com.obvivio.birt.data.linkeddatamodel.example.LinkedDataSetQueryExample;
import com.obvivio.birt.data.storage.column.ColumnStoreFactory;
import com.obvivio.birt.data.storage.column.IColumnStoreMetadata;
import com.obvivio.birt.data.storage.column.block.impl.RLEBlock;
import com.obvivio.birt.data.storage.column.impl.BlockReader;
import com.obvivio.birt.data.storage.column.impl.DataSetReader;

import it.uniroma3.mat.extendedset.intset.ConciseSet;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.birt.core.archive.FileArchiveReader;
import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.core.framework.PlatformConfig;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.api.querydefn.ColumnDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptDataSetDesign;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.executor.ResultClass;
import org.eclipse.birt.data.engine.impl.document.QueryResultInfo;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;
import org.eclipse.birt.data.engine.impl.index.IOrderedIntSetIterator;
import org.eclipse.birt.data.engine.odi.IResultObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Loads the columns of a data set stored in a data mart by the column store.
 */
public class ColumnLoaderCreatorTest
{
	/**
	 * Drives the fetch script's stop condition and the expected sizes: 3000 / 2 = 1500 distinct
	 * codes, because two neighbouring rows share floor(i / 2), and 3000 / 5 = 600 rows under ACL
	 * "sales".
	 */
	private static final int ROWS = 3000;

	/**
	 * Parallel to TYPES: index c names the column, gives its type and position c + 1, and indexes
	 * each row array in `stored`, which column(int) relies on.
	 */
	private static final String[] COLUMNS = {"id", "city", "amount", "code", "day"};
	private static final int[] TYPES = {DataType.INTEGER_TYPE, DataType.STRING_TYPE, DataType.DOUBLE_TYPE, DataType.STRING_TYPE,
			DataType.DATE_TYPE};

	/**
	 * Shared by all tests; assigned once in generateDataMart, and reader is closed and file
	 * deleted in close.
	 */
	private static File file;
	private static FileArchiveReader reader;
	private static DataEngineContext presentation;
	private static StreamManager manager;
	private static ResultClass resultClass;
	// the rows as the column store gives them back, in stored order
	private static List<Object[]> stored = new ArrayList<Object[]>( );

	@BeforeClass
	public static void generateDataMart( ) throws Exception
	{
		// The platform is started before any data engine object is built from the document.
		Platform.startup( new PlatformConfig( ) );
		file = File.createTempFile( "ldm", ".rptdocument" );
		ScriptDataSetDesign dataSet = new ScriptDataSetDesign( "orders", "src" );
		for ( int i = 0; i < COLUMNS.length; i++ )
		{
			ColumnDefinition column = new ColumnDefinition( COLUMNS[i] );
			column.setDataType( TYPES[i] );
			// Column positions are 1-based, so the loop index is shifted by one.
			column.setColumnPosition( i + 1 );
			dataSet.addResultSetHint( column );
		}
		dataSet.setOpenScript( "i = 0; cities = ['Rome', 'Oslo', 'Lima'];" );
		// Worked rows: i = 0 has null amount and null day; i = 11 gives amount (11 - 101) * 1.5 =
		// -135.0 and city cities[2] = "Lima"; i = 34 gives floor(17), padded to "00017", so code
		// "order-code-00017". Day takes i % 400 days after the epoch, so at most 400 distinct
		// dates occur.
		dataSet.setFetchScript( "if ( i >= " + ROWS + " ) return false;"
				+ " row.id = i; row.city = cities[i % 3];"
				+ " row.amount = i % 10 == 0 ? null : ( i % 2500 - 101 ) * 1.5;"
				+ " row.code = 'order-code-' + ( '0000' + Math.floor( i / 2 ) ).slice( -5 );"
				+ " row.day = i % 7 == 0 ? null : new Date( 86400000 * ( i % 400 ) ); i++; return true;" );
		// the users of ACL "sales" may see every fifth order
		dataSet.setRowACL( new ScriptExpression( "row[\"id\"] % 5 == 0 ? 'sales' : 'hr'" ) );
		// Writes the data set into the temporary document, which is then reopened below for
		// reading only.
		LinkedDataSetQueryExample.generate( file, dataSet );

		reader = new FileArchiveReader( file.getPath( ) );
		// Presentation mode reads the stored document through the archive reader instead of
		// running the data set again.
		presentation = DataEngineContext.newInstance( DataEngineContext.MODE_PRESENTATION, null, reader, null );
		// Points at the stored "orders" data set; every loader in these tests reads its streams
		// through this manager.
		manager = new StreamManager( presentation, new QueryResultInfo( "DataEngine/DataSets/orders", null, 0 ) );
		// The result class comes from the data set's meta stream, so field names and types are the
		// stored ones.
		resultClass = new ResultClass( manager.getInStream( DataEngineContext.DATASET_META_STREAM, StreamManager.ROOT_STREAM,
				StreamManager.SELF_SCOPE ), manager.getVersion( ) );
		// Copies every stored row field by field. The tests compare against this copy, in stored
		// order, rather than recomputing values from the script.
		DataSetReader dataSetReader = new DataSetReader( manager, resultClass, false );
		for ( int i = 0; i < dataSetReader.getCount( ); i++ )
		{
			IResultObject row = dataSetReader.get( i );
			Object[] values = new Object[COLUMNS.length];
			for ( int c = 0; c < COLUMNS.length; c++ )
				values[c] = row.getFieldValue( COLUMNS[c] );
			stored.add( values );
		}
		dataSetReader.close( );
	}

	@AfterClass
	public static void close( ) throws Exception
	{
		// The archive is closed before its file is deleted.
		reader.close( );
		file.delete( );
	}

	/**
	 * Builds a server-side column definition bound to the "orders" data set, which the creator
	 * resolves through the map built in creator().
	 */
	private static IColumnDefinition column( String name, int type )
	{
		return new com.obvivio.birt.data.linkeddatamodel.api.server.ColumnDefinition( name, new DataSetDefinition( "orders", null ), type );
	}

	/**
	 * Each call returns a fresh creator whose only data set is "orders", mapped to the shared
	 * stream manager.
	 */
	private static ColumnLoaderCreator creator( ) throws Exception
	{
		Map<String, StreamManager> managers = new HashMap<String, StreamManager>( );
		managers.put( "orders", manager );
		return new ColumnLoaderCreator( managers );
	}

	/**
	 * Gathers column c of every stored row into one array, in stored order, for comparison with
	 * decoded loaders.
	 */
	private static Object[] column( int c )
	{
		Object[] values = new Object[stored.size( )];
		for ( int i = 0; i < values.length; i++ )
			values[i] = stored.get( i )[c];
		return values;
	}

	/**
	 * Each entry of getColumn() is a dictionary code for one row; looking each up turns the codes
	 * back into row values.
	 */
	private static Object[] decode( IColumnLoader loader ) throws Exception
	{
		int[] codes = loader.getColumn( );
		Object[] values = new Object[codes.length];
		for ( int i = 0; i < codes.length; i++ )
			values[i] = loader.getDictionary( ).getValue( codes[i] );
		return values;
	}

	/**
	 * Walks the run-length loader run by run and expands each run, whose end is inclusive, into
	 * one value per row. The assertion checks that each run starts right after the previous one,
	 * so runs are contiguous and in row order.
	 */
	private static Object[] decode( IRLEColumnLoader loader ) throws Exception
	{
		List<Object> values = new ArrayList<Object>( );
		while ( loader.next( ) )
		{
			assertEquals( values.size( ), loader.getBoundaryStart( ) );
			for ( int row = loader.getBoundaryStart( ); row <= loader.getBoundaryEnd( ); row++ )
				values.add( loader.getDictionary( ).getValue( loader.getValue( ) ) );
		}
		return values.toArray( );
	}

	@Test
	public void loadsEachColumnOfTheStoredDataSet( ) throws Exception
	{
		ColumnLoaderCreator creator = creator( );
		IColumnStoreMetadata meta = ColumnStoreFactory.getMetadata( manager );
		assertEquals( ROWS, stored.size( ) );

		// a plain int column: the codes are the values
		assertEquals( IColumnStoreMetadata.NORMAL, meta.getStorageType( "id" ) );
		IColumnLoader id = (IColumnLoader) creator.createColumn( column( "id", DataType.INTEGER_TYPE ) );
		assertEquals( ROWS, id.getColumn( ).length );
		assertArrayEquals( column( 0 ), decode( id ) );
		// For the int column the code of row 5 equals its id, 5.
		assertEquals( stored.get( 5 )[0], id.getColumn( )[5] );

		// few runs: read run by run
		assertEquals( IColumnStoreMetadata.RLE_ENCODE_BLOCK, meta.getStorageType( "city" ) );
		IRLEColumnLoader city = (IRLEColumnLoader) creator.createColumn( column( "city", DataType.STRING_TYPE ) );
		assertArrayEquals( column( 1 ), decode( city ) );
		// The dictionary lists the three cities sorted, so Lima is 0, Oslo 1 and Rome 2.
		assertEquals( Arrays.asList( "Lima", "Oslo", "Rome" ), Arrays.asList( city.getDictionary( ).getData( ) ) );

		// many runs: expanded to a code per row, codes in value order
		assertEquals( IColumnStoreMetadata.RLE_ENCODE_BLOCK, meta.getStorageType( "code" ) );
		IColumnLoader code = (IColumnLoader) creator.createColumn( column( "code", DataType.STRING_TYPE ) );
		assertArrayEquals( column( 3 ), decode( code ) );
		assertEquals( ROWS / 2, code.getDictionary( ).getColumnSize( ) );
		// Rows 34 and 35 both carry "order-code-00017". Zero-padded codes sort in numeric order,
		// so its code is 17.
		assertEquals( 17, code.getDictionary( ).getIndex( "order-code-00017" ) );

		// plain doubles and dates with nulls: distinct values sorted, null first
		IColumnLoader amount = (IColumnLoader) creator.createColumn( column( "amount", DataType.DOUBLE_TYPE ) );
		assertArrayEquals( column( 2 ), decode( amount ) );
		IColumnLoader day = (IColumnLoader) creator.createColumn( column( "day", DataType.DATE_TYPE ) );
		assertArrayEquals( column( 4 ), decode( day ) );
		// 400 distinct dates plus null give 401 entries.
		assertEquals( 401, day.getDictionary( ).getColumnSize( ) );
	}

	@Test
	public void dictionariesFindNullsAndNeighbours( ) throws Exception
	{
		ColumnLoaderCreator creator = creator( );

		IColumnDictionary amount = creator.createColumn( column( "amount", DataType.DOUBLE_TYPE ) ).getDictionary( );
		assertTrue( amount instanceof DoubleColumnDictionaryWithNullValue );
		// null stands among the values, after zero and the negative ones
		int zero = amount.getIndex( 0.0 );
		assertEquals( zero + 1, amount.getIndex( null ) );
		assertNull( amount.getValue( zero + 1 ) );
		assertEquals( 1.5, amount.getValue( zero + 2 ) );
		// 2.0 never occurs, because amounts step by 1.5. The search then yields Integer.MAX_VALUE,
		// and getAdjacent gives the codes of 1.5 and 3.0 around it.
		assertEquals( Integer.MAX_VALUE, amount.getIndex( 2.0 ) );
		assertArrayEquals( new int[]{zero + 2, zero + 3}, amount.getAdjacent( 2.0 ) );

		IColumnDictionary day = creator.createColumn( column( "day", DataType.DATE_TYPE ) ).getDictionary( );
		// Null takes code 0 in the date dictionary, so code 1 holds the earliest date. A time one
		// millisecond earlier falls between codes 0 and 1.
		Object first = day.getValue( 1 );
		assertEquals( 0, day.getIndex( null ) );
		assertEquals( 1, day.getIndex( first ) );
		assertArrayEquals( new int[]{0, 1}, day.getAdjacent( new Date( ( (Date) first ).getTime( ) - 1 ) ) );

		IColumnDictionary id = creator.createColumn( column( "id", DataType.INTEGER_TYPE ) ).getDictionary( );
		assertNull( id.getValue( id.getIndex( null ) ) );
		assertEquals( 42, id.getValue( id.getIndex( 42 ) ) );

		// a value of another type is converted to the column's type before the search
		IColumnDictionary city = creator.createColumn( column( "city", DataType.STRING_TYPE ) ).getDictionary( );
		assertEquals( 1, city.getIndex( "Oslo" ) );
		IColumnDictionary code = creator.createColumn( column( "code", DataType.STRING_TYPE ) ).getDictionary( );
		// 17 converted to the string "17" is not a stored code, so the search reports
		// Integer.MAX_VALUE.
		assertEquals( Integer.MAX_VALUE, code.getIndex( 17 ) );
	}

	@Test
	public void restrictedLoadersReadOnlyTheSelectedRows( ) throws Exception
	{
		// the rows ACL "sales" lets through, in stored order
		int sales = ACLUtil.loadGeneralACL( presentation ).indexOf( "SALES" );
		BTreeIndex rowACL = new BTreeIndex( "/DataEngine/DataSets/orders/Index/" + ACLUtil.ROW_ACL_INDEX_NAME + "/btreeIndex",
				reader, Integer.class, null, 0 );
		ConciseSet rows = new ConciseSet( );
		List<Object[]> selected = new ArrayList<Object[]>( );
		// Iterates the rows whose ACL key equals that position, in ascending row order. They are
		// collected both as a row set for the feeder and as the matching stored rows.
		IOrderedIntSetIterator it = rowACL.getKeyIndex( sales, IConditionalExpression.OP_EQ ).iterator( );
		while ( it.hasNext( ) )
		{
			int row = it.next( );
			rows.add( row );
			selected.add( stored.get( row ) );
		}
		// Every fifth id passes, so 3000 / 5 = 600 rows, each with an id divisible by 5.
		assertEquals( ROWS / 5, selected.size( ) );
		for ( Object[] row : selected )
			assertEquals( 0, ( (Integer) row[0] ) % 5 );
		// Restricts the feeder to the selected rows. Each named column is given the Java class of
		// its stored values.
		SimpleDataSetDataFeeder feeder = new SimpleDataSetDataFeeder( manager, new String[]{
				"city", "amount", "code"
		}, new Class[]{
				String.class, Double.class, String.class
		}, rows );

		// city has few runs and stays a node; a run only counts its selected rows
		assertEquals( 1, feeder.getNodes( ).length );
		IRLEColumnLoader city = feeder.getNodes( )[0];
		assertEquals( -1, city.getEntryCount( ) );
		Object[] cities = decode( city );
		// Runs count only selected rows, so the decoded length is 600, not 3000.
		assertEquals( selected.size( ), cities.length );
		for ( int i = 0; i < cities.length; i++ )
			assertEquals( selected.get( i )[1], cities[i] );

		// code, then amount: block leaves come first, then plain columns
		assertEquals( 2, feeder.getLeaf( ).length );
		Object[] codes = decode( feeder.getLeaf( )[0] );
		Object[] amounts = decode( feeder.getLeaf( )[1] );
		for ( int i = 0; i < selected.size( ); i++ )
		{
			assertEquals( selected.get( i )[3], codes[i] );
			assertEquals( selected.get( i )[2], amounts[i] );
		}
		// equal values share one code
		Set<Object> distinct = new HashSet<Object>( );
		for ( Object[] row : selected )
			distinct.add( row[2] );
		IColumnDictionary amountDictionary = feeder.getLeaf( )[1].getDictionary( );
		assertNull( amountDictionary.getValue( 0 ) );
		assertEquals( distinct.size( ), amountDictionary.getColumnSize( ) );
	}

	@Test
	public void feederGivesEachRowAsDictionaryCodes( ) throws Exception
	{
		// constructIndexAndDictionary is called before getDataDictionary and next(), and next()
		// returns null once every row has been given.
		DataSetDataFeeder feeder = new DataSetDataFeeder( manager, resultClass );
		feeder.constructIndexAndDictionary( );
		IDataSetDataDictionary dictionary = feeder.getDataDictionary( );
		assertEquals( 5, feeder.getNumberOfColumn( ) );
		List<List<Object>> positions = new ArrayList<List<Object>>( );
		for ( int p = 0; p < 5; p++ )
			positions.add( new ArrayList<Object>( ) );
		int[] row;
		while ( ( row = feeder.next( ) ) != null )
		{
			for ( int p = 0; p < row.length; p++ )
				positions.get( p ).add( dictionary.getColumnValue( p, row[p] ) );
		}
		// the rows hold the columns in the order of their distinct value counts
		Set<List<Object>> columns = new HashSet<List<Object>>( );
		for ( int c = 0; c < 5; c++ )
			columns.add( Arrays.asList( column( c ) ) );
		// Compared as sets, because the feeder's column order is not the COLUMNS order.
		assertEquals( columns, new HashSet<List<Object>>( positions ) );
		// a value is encoded at its position in the rows, as it is decoded
		int city = positions.indexOf( Arrays.asList( column( 1 ) ) );
		assertEquals( 2, dictionary.getColumnEcode( city, "Rome" ) );
		assertEquals( 3, dictionary.getColumnValueCount( 1 ) );
	}

	@Test
	public void smallDataSetsLoadWhole( ) throws Exception
	{
		// rows of one run each, so that the second block holds the final row alone; an empty data set
		File small = File.createTempFile( "ldm", ".rptdocument" );
		// Data set "codes" has 1366 rows whose amounts cycle -1.5, null, 2.0; data set "empty" has
		// the fetch condition "false", so it yields no rows.
		LinkedDataSetQueryExample.generate( small, LinkedDataSetQueryExample.createDataSet( "codes", new String[]{
				"id", "code", "amount"
		}, new int[]{
				DataType.INTEGER_TYPE, DataType.STRING_TYPE, DataType.DOUBLE_TYPE
		}, "i < 1366", "row.id = i; row.code = 'c' + ( '0000' + Math.floor( i / 2 ) ).slice( -5 );"
				+ " row.amount = [-1.5, null, 2.0][i % 3];" ), LinkedDataSetQueryExample.createDataSet( "empty",
				new String[]{"city"}, new int[]{DataType.STRING_TYPE}, "false", "" ) );
		FileArchiveReader smallReader = new FileArchiveReader( small.getPath( ) );
		try
		{
			DataEngineContext context = DataEngineContext.newInstance( DataEngineContext.MODE_PRESENTATION, null, smallReader, null );
			StreamManager codes = new StreamManager( context, new QueryResultInfo( "DataEngine/DataSets/codes", null, 0 ) );
			Map<String, StreamManager> managers = new HashMap<String, StreamManager>( );
			managers.put( "codes", codes );
			ColumnLoaderCreator creator = new ColumnLoaderCreator( managers );
			DataSetDefinition dataSet = new DataSetDefinition( "codes", null );

			IColumnLoader code = (IColumnLoader) creator.createColumn( new com.obvivio.birt.data.linkeddatamodel.api.server.ColumnDefinition( "code", dataSet, DataType.STRING_TYPE ) );
			// The block that holds row 1365 starts at 1365, so that block holds the final row
			// alone. The loader must still give all 1366 codes.
			assertEquals( 1365, ( (RLEBlock) new BlockReader( codes, "code", String.class ).getBlock( 1365 ) ).getStartIndex( ) );
			assertEquals( 1366, code.getColumn( ).length );
			DataSetReader rows = new DataSetReader( codes, new ResultClass( codes.getInStream( DataEngineContext.DATASET_META_STREAM,
					StreamManager.ROOT_STREAM, StreamManager.SELF_SCOPE ), codes.getVersion( ) ), false );
			assertEquals( rows.get( 1365 ).getFieldValue( "code" ), code.getDictionary( ).getValue( code.getColumn( )[1365] ) );
			rows.close( );

			// a stored double dictionary keeps null first, before the negative values
			IColumnDictionary amount = creator.createColumn( new com.obvivio.birt.data.linkeddatamodel.api.server.ColumnDefinition( "amount", dataSet, DataType.DOUBLE_TYPE ) ).getDictionary( );
			// Null sorts before -1.5, so -1.5 gets code 1.
			assertEquals( Arrays.asList( null, -1.5, 2.0 ), Arrays.asList( amount.getData( ) ) );
			assertEquals( 1, amount.getIndex( -1.5 ) );

			StreamManager empty = new StreamManager( context, new QueryResultInfo( "DataEngine/DataSets/empty", null, 0 ) );
			DataSetDataFeeder feeder = new DataSetDataFeeder( empty, new ResultClass( empty.getInStream( DataEngineContext.DATASET_META_STREAM,
					StreamManager.ROOT_STREAM, StreamManager.SELF_SCOPE ), empty.getVersion( ) ) );
			feeder.constructIndexAndDictionary( );
			// An empty data set gives no row at all, and its one column has no values.
			assertNull( feeder.next( ) );
			assertEquals( 0, feeder.getDataDictionary( ).getColumnValueCount( 0 ) );
		}
		finally
		{
			// Runs even when an assertion fails, so the second document is always closed and
			// deleted.
			smallReader.close( );
			small.delete( );
		}
	}

	@Test
	public void cacheKeepsLoadedColumnsUntilTheStorageDeregisters( ) throws Exception
	{
		ColumnLoaderCreator creator = creator( );
		LinkedDataModelCacheServer cache = LinkedDataModelCacheServer.getInstance( );
		// The storage key is registered before any loader is requested under it.
		cache.register( "storage-1" );
		IBaseColumnLoader code = cache.getColumnLoader( "storage-1", column( "code", DataType.STRING_TYPE ), creator );
		// Asking for the same column again under the same storage returns the cached loader
		// instance.
		assertSame( code, cache.getColumnLoader( "storage-1", column( "code", DataType.STRING_TYPE ), creator ) );
		// a run-length loader is read once, so it is loaded anew
		IBaseColumnLoader city = cache.getColumnLoader( "storage-1", column( "city", DataType.STRING_TYPE ), creator );
		assertNotSame( city, cache.getColumnLoader( "storage-1", column( "city", DataType.STRING_TYPE ), creator ) );

		cache.deregister( "storage-1" );
		// After deregistering, the storage's cached loaders are no longer returned, so a new
		// loader is built.
		assertNotSame( code, cache.getColumnLoader( "storage-1", column( "code", DataType.STRING_TYPE ), creator ) );
	}
}
