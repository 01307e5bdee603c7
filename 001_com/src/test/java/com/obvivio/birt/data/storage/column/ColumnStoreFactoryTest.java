/*
 * Writes columns through ColumnStoreFactory under each storage type and reads them back, checking
 * appends, block metadata after an append, run-length encoding and automatic type choice. It also
 * checks how dictionary codes are assigned. Before each test, a fresh temporary archive is opened
 * for reading and writing, with a generation-mode engine context writing into it and a
 * StreamManager for the data set "ds"; the archive is closed after the test. Rows come from value,
 * so a check can recompute each expected value from its row index alone.
 */
package com.obvivio.birt.data.storage.column;

import static org.junit.Assert.assertEquals;

import com.obvivio.birt.data.storage.column.block.IBlockMetadata;
import com.obvivio.birt.data.storage.column.block.IDictionary;
import com.obvivio.birt.data.storage.column.block.IEntryInfo;
import com.obvivio.birt.data.storage.column.block.impl.Dictionary;
import com.obvivio.birt.data.storage.column.block.impl.MemoryBasedDictionary;
import com.obvivio.birt.data.storage.column.impl.BlockReader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.archive.compound.ArchiveFile;
import org.eclipse.birt.core.archive.compound.ArchiveWriter;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.core.framework.PlatformConfig;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.impl.document.QueryResultInfo;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ColumnStoreFactoryTest
{
	private ArchiveFile archive;
	private StreamManager manager;

	@Before
	public void open( ) throws Exception
	{
		Platform.startup( new PlatformConfig( ) );
		File file = File.createTempFile( "columns", ".rptdocument" );
		archive = new ArchiveFile( file.getPath( ), "rw+" );
		DataEngineContext context = DataEngineContext.newInstance( DataEngineContext.MODE_GENERATION, null, null, new ArchiveWriter( archive ) );
		manager = new StreamManager( context, new QueryResultInfo( "DataEngine/DataSets/ds", null, 0 ) );
	}

	@After
	public void close( ) throws Exception
	{
		archive.close( );
	}

	// the RLE block types hold ints (appended ones are taken as stored: codes for
	// RLE_ENCODE_BLOCK, whose first 50 values are their own codes), the others strings
	private static boolean isCode( short type )
	{
		return type == IColumnStoreMetadata.RLE_ENCODE_BLOCK || type == IColumnStoreMetadata.RLE_INT_BLOCK;
	}

	/**
	 * Deterministic value of row i for a block type. For RLE_ENCODE_BLOCK, runs of 100 cycle
	 * through 50 codes, so row 5234 gives 52 % 50 = 2. For RLE_INT_BLOCK row 250 gives 2 * 7 = 14.
	 * For the other types each row i with i % 1000 == 7, such as rows 7 and 1007, is null, and any
	 * other row gives "v " plus i / 100.
	 */
	private static Object value( short type, int i )
	{
		if ( type == IColumnStoreMetadata.RLE_ENCODE_BLOCK )
			return i / 100 % 50;
		if ( type == IColumnStoreMetadata.RLE_INT_BLOCK )
			return i / 100 * 7;
		return i % 1000 == 7 ? null : "v " + i / 100;
	}

	/**
	 * Writes rows from to to - 1. With from 0 it creates a new column; otherwise it opens a
	 * reader, moves it to the end and builds a writer from it, so the rows are appended after
	 * those already stored.
	 */
	private void write( short type, String name, int from, int to ) throws Exception
	{
		Class<?> dataType = isCode( type ) ? Integer.class : String.class;
		IValueWriter writer;
		if ( from == 0 )
			writer = ColumnStoreFactory.createWriter( type, manager, name, dataType );
		else
		{
			IValueReader reader = ColumnStoreFactory.createReader( type, manager, name, dataType );
			reader.seekToEnd( );
			writer = ColumnStoreFactory.createWriter( reader );
		}
		for ( int i = from; i < to; i++ )
			writer.put( value( type, i ) );
		// The rows are only checked after close, by a new reader.
		writer.close( );
	}

	/**
	 * A new reader must report exactly count rows, each equal to what value gives for its index.
	 */
	private void check( short type, String name, int count ) throws Exception
	{
		Class<?> dataType = isCode( type ) ? Integer.class : String.class;
		IValueReader reader = ColumnStoreFactory.createReader( type, manager, name, dataType );
		assertEquals( name, count, reader.getCount( ) );
		for ( int i = 0; i < count; i++ )
			assertEquals( name + "[" + i + "]", value( type, i ), reader.get( i ) );
		reader.close( );
	}

	@Test
	public void eachStorageTypeReadsBackAndAppends( ) throws Exception
	{
		// Type codes 1 to 5 are walked directly. Each column is written, checked, extended by 2500
		// rows and checked again.
		for ( short type = 1; type <= 5; type++ )
		{
			write( type, "c" + type, 0, 5000 );
			check( type, "c" + type, 5000 );
			write( type, "c" + type, 5000, 7500 );
			check( type, "c" + type, 7500 );
		}
		// runs of 100 equal codes: 50 written, 25 appended after the replaced last block
		BlockReader reader = (BlockReader) ColumnStoreFactory.createReader( IColumnStoreMetadata.RLE_ENCODE_BLOCK, manager, "c2", Integer.class );
		// 7500 rows in runs of 100 give 75 entries. The append extends the stored blocks and adds
		// no extra entries.
		assertEquals( 75, reader.getBlockMeta( ).getEntriesCount( ) );
	}

	@Test
	public void appendedBlockMetadataFindsEveryRow( ) throws Exception
	{
		// the metadata an append extended finds each row where a reloaded one does, starting
		// with the appended rows
		write( IColumnStoreMetadata.RAW_BLOCK, "m", 0, 5000 );
		BlockReader appended = (BlockReader) ColumnStoreFactory.createReader( IColumnStoreMetadata.RAW_BLOCK, manager, "m", String.class );
		appended.seekToEnd( );
		IValueWriter writer = ColumnStoreFactory.createWriter( appended );
		for ( int i = 5000; i < 7500; i++ )
			writer.put( value( IColumnStoreMetadata.RAW_BLOCK, i ) );
		writer.close( );
		IBlockMetadata reloaded = ( (BlockReader) ColumnStoreFactory.createReader( IColumnStoreMetadata.RAW_BLOCK, manager, "m", String.class ) ).getBlockMeta( );
		for ( int i = 0; i < 7500; i++ )
		{
			// A fresh reader loads the stored metadata. The appended reader's own metadata,
			// extended by its writer, must give the same block and position for every row.
			int row = ( 5000 + i ) % 7500;
			IEntryInfo expected = reloaded.getEntryInfo( row );
			IEntryInfo actual = appended.getBlockMeta( ).getEntryInfo( row );
			assertEquals( "block of row " + row, expected.getBlockId( ), actual.getBlockId( ) );
			assertEquals( "position of row " + row, expected.getPosition( ), actual.getPosition( ) );
		}
	}

	@Test
	public void runLengthBlocksKeepValuesWhenWidthsChange( ) throws Exception
	{
		// integer runs keep the widest magnitude: a negative one before a small value, blocks
		// of only 0 and null, a reopened block given a small value
		List<Object> values = new ArrayList<Object>( Arrays.asList( -100000, 5 ) );
		for ( int i = 0; i < 3000; i++ )
			values.add( i % 2 == 0 ? 0 : null );
		values.add( 100000 );
		IValueWriter writer = ColumnStoreFactory.createWriter( IColumnStoreMetadata.RLE_INT_BLOCK, manager, "n", Integer.class );
		for ( Object v : values )
			writer.put( v );
		writer.close( );
		IValueReader reader = ColumnStoreFactory.createReader( IColumnStoreMetadata.RLE_INT_BLOCK, manager, "n", Integer.class );
		// Appending through a reopened reader adds a small value after the large 100000.
		reader.seekToEnd( );
		writer = ColumnStoreFactory.createWriter( reader );
		writer.put( 5 );
		writer.close( );
		values.add( 5 );
		reader = ColumnStoreFactory.createReader( IColumnStoreMetadata.RLE_INT_BLOCK, manager, "n", Integer.class );
		assertEquals( values.size( ), reader.getCount( ) );
		for ( int i = 0; i < values.size( ); i++ )
			assertEquals( "n[" + i + "]", values.get( i ), reader.get( i ) );

		// a writer set to PERSIST again once its block holds more runs than the first estimate
		writer = ColumnStoreFactory.createWriter( IColumnStoreMetadata.RLE_ENCODE_BLOCK, manager, "p", Integer.class );
		for ( int i = 0; i < 1100; i++ )
			writer.put( i % 300 );
		// The switch to PERSIST happens after 1100 rows are already buffered.
		writer.setMode( IValueWriter.Mode.PERSIST );
		writer.put( 7 );
		writer.close( );
		reader = ColumnStoreFactory.createReader( IColumnStoreMetadata.RLE_ENCODE_BLOCK, manager, "p", Integer.class );
		assertEquals( 1101, reader.getCount( ) );
		for ( int i = 0; i < 1100; i++ )
			assertEquals( "p[" + i + "]", i % 300, reader.get( i ) );
		assertEquals( 7, reader.get( 1100 ) );
	}

	/**
	 * Writes 3000 rows holding 30 distinct values, switches to PERSIST and writes the same rows
	 * again. The threshold option is set only when one is given, so null leaves the default. The
	 * reader finds 3000 rows, so only one batch is stored, and row 310 is "k" + 310 / 100 = "k3".
	 * The method returns the type the writer chose.
	 */
	private short writeAuto( String name, Float threshold ) throws Exception
	{
		Map<String, Object> options = new HashMap<String, Object>( );
		if ( threshold != null )
			options.put( IAutoWriter.COMPRESS_THREHOLD, threshold );
		IAutoWriter writer = (IAutoWriter) ColumnStoreFactory.createWriter( IColumnStoreMetadata.AUTO, manager, name, String.class, options );
		for ( int i = 0; i < 3000; i++ )
			writer.put( "k" + i / 100 );
		writer.setMode( IValueWriter.Mode.PERSIST );
		for ( int i = 0; i < 3000; i++ )
			writer.put( "k" + i / 100 );
		writer.close( );
		IValueReader reader = ColumnStoreFactory.createReader( writer.getType( ), manager, name, String.class );
		assertEquals( 3000, reader.getCount( ) );
		assertEquals( "k3", reader.get( 310 ) );
		return writer.getType( );
	}

	@Test
	public void autoDetectionComparesDistinctRatioWithThreshold( ) throws Exception
	{
		// 30 distinct values in 3000 rows: 0.01, under the default 0.5, gives dictionary RLE blocks
		assertEquals( IColumnStoreMetadata.RLE_ENCODE_BLOCK, writeAuto( "a", null ) );
		// over a threshold of 0.001 raw blocks
		assertEquals( IColumnStoreMetadata.RAW_BLOCK, writeAuto( "b", 0.001f ) );
	}

	@Test
	public void dictionaryUpdateOverEmptyStreamStartsAtCodeZero( ) throws Exception
	{
		// An empty dictionary is persisted and closed first, so the reopened one in update mode
		// starts from an existing, empty stream.
		new Dictionary( manager, "d", String.class, IDictionary.MODE_ENCODE_PERSIST, 0 ).close( );
		Dictionary dictionary = new Dictionary( manager, "d", String.class, IDictionary.MODE_ENCODE_PERSIST, 0 );
		dictionary.setMode( IDictionary.MODE_ENCODE_UPDATE );
		assertEquals( 0, dictionary.put( "x" ) );
		dictionary.close( );
		assertEquals( "x", new MemoryBasedDictionary( manager, "d", String.class, IDictionary.MODE_DECODE, 0 ).getValue( 0 ) );
	}

	@Test
	public void dictionarySwitchedToPersistCodesItsStreamFromZero( ) throws Exception
	{
		// In plain ENCODE mode, "a" and "b" are coded in memory before the switch to PERSIST.
		Dictionary dictionary = new Dictionary( manager, "e", String.class, IDictionary.MODE_ENCODE, 0 );
		dictionary.put( "a" );
		dictionary.put( "b" );
		dictionary.setMode( IDictionary.MODE_ENCODE_PERSIST );
		// After the switch, the stream's codes start at 0 whatever was coded before, so "b" gets 0
		// and "c" gets 1, and decoding the stream gives them back in that order.
		assertEquals( 0, dictionary.put( "b" ) );
		assertEquals( 1, dictionary.put( "c" ) );
		dictionary.close( );
		Dictionary decode = new MemoryBasedDictionary( manager, "e", String.class, IDictionary.MODE_DECODE, 0 );
		assertEquals( "b", decode.getValue( 0 ) );
		assertEquals( "c", decode.getValue( 1 ) );
	}
}
