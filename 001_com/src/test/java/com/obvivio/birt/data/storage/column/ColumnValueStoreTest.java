/*
 * Checks column value storage against a real compound archive. Each test writes values through one
 * StreamManager bound to a fresh archive in generation mode. It then checks what reads back, how
 * many archive entries stay open, or how many distinct values a dictionary counts. The Archive
 * subclass exposes the size of the inherited openedEntries collection, so a test can compare it
 * before and after a reader's lifetime. open runs before each test and close after it, so every
 * test gets its own archive file.
 */
package com.obvivio.birt.data.storage.column;

import static org.junit.Assert.assertEquals;

import com.obvivio.birt.data.storage.column.impl.BlockReader;
import com.obvivio.birt.data.storage.column.impl.BlockWriter;
import com.obvivio.birt.data.storage.column.impl.DiskDictionaryPopulator;

import java.io.File;

import org.eclipse.birt.core.archive.compound.ArchiveFileV3;
import org.eclipse.birt.core.archive.compound.ArchiveWriter;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.core.framework.PlatformConfig;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.impl.document.QueryResultInfo;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ColumnValueStoreTest
{
	// counts the archive entries left open
	private static class Archive extends ArchiveFileV3
	{
		Archive( String fileName ) throws Exception
		{
			super( fileName, "rw+" );
		}

		int openEntries( )
		{
			return openedEntries.size( );
		}
	}

	private Archive archive;
	private StreamManager manager;

	@Before
	public void open( ) throws Exception
	{
		Platform.startup( new PlatformConfig( ) );
		File file = File.createTempFile( "values", ".rptdocument" );
		// createTempFile only supplies a unique name; the file itself is deleted before the
		// archive is opened at that path.
		file.delete( );
		archive = new Archive( file.getPath( ) );
		// Generation mode with an ArchiveWriter over the same archive, so streams the writers
		// create land in the archive the tests inspect.
		DataEngineContext context = DataEngineContext.newInstance( DataEngineContext.MODE_GENERATION, null, null, new ArchiveWriter( archive ) );
		// Every writer and reader in the tests goes through this one manager, so they share the
		// data set path it was given.
		manager = new StreamManager( context, new QueryResultInfo( "DataEngine/DataSets/ds", null, 0 ) );
	}

	@After
	public void close( ) throws Exception
	{
		archive.close( );
	}

	@Test
	public void blockWriterPersistsAfterPrepareUpdate( ) throws Exception
	{
		BlockWriter writer = new BlockWriter( manager, "b", String.class );
		// Values put in PREPARE_UPDATE mode are not stored: the reader later sees only the value
		// put after switching to PERSIST, so the count is 1 and index 0 holds y.
		writer.setMode( IValueWriter.Mode.PREPARE_UPDATE );
		writer.put( "x" );
		writer.setMode( IValueWriter.Mode.PERSIST );
		writer.put( "y" );
		writer.close( );
		BlockReader reader = new BlockReader( manager, "b", String.class );
		assertEquals( 1, reader.getCount( ) );
		assertEquals( "y", reader.get( 0 ) );
		reader.close( );
	}

	@Test
	public void closedReaderLeavesNoStreamOpen( ) throws Exception
	{
		IValueWriter writer = ColumnStoreFactory.createWriter( IColumnStoreMetadata.NORMAL, manager, "s", String.class );
		writer.put( "a" );
		writer.close( );
		// The baseline is taken after the writer has closed, so only the reader's streams are
		// measured; an unchanged count means close released everything the reader opened.
		int open = archive.openEntries( );
		ColumnStoreFactory.createReader( IColumnStoreMetadata.NORMAL, manager, "s", String.class ).close( );
		assertEquals( open, archive.openEntries( ) );
	}

	@Test
	public void diskDictionaryCountsNullOnce( ) throws Exception
	{
		DiskDictionaryPopulator populator = new DiskDictionaryPopulator( manager, "d", String.class, 10 );
		// Four puts, with null twice and a twice: a dictionary size of 2 means null is one entry
		// and a repeated value is not added again.
		for ( String value : new String[]{ null, "a", null, "a" } )
			populator.put( value );
		assertEquals( 2, populator.getDictionarySize( ) );
	}
}
