/*
 * Round-trips data mart storage through a report document file. Each test builds a script data set
 * with DataMartExample and generates it into a temp file. Some tests then append rows with an
 * incremental update over the same archive, and all read the rows or the B-tree indexes back.
 * generate writes a new document through FileArchiveWriter and finishes it. update reopens the
 * file read-write and passes both a reader and a writer on one ArchiveFile, so the update sees the
 * stored columns while adding to them. Every test that updates generates first, so there is a
 * stored document to extend and compare against.
 */
package com.obvivio.birt.data.storage.column;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.obvivio.birt.data.api.IDataEngineContext;
import com.obvivio.birt.data.engine.impl.index.BTreeIndex;
import com.obvivio.birt.data.storage.column.example.DataMartExample;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.core.archive.FileArchiveReader;
import org.eclipse.birt.core.archive.FileArchiveWriter;
import org.eclipse.birt.core.archive.compound.ArchiveFile;
import org.eclipse.birt.core.archive.compound.ArchiveReader;
import org.eclipse.birt.core.archive.compound.ArchiveWriter;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.core.framework.PlatformConfig;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.api.querydefn.ColumnDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptDataSetDesign;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.index.IOrderedIntSetIterator;
import org.junit.Before;
import org.junit.Test;

public class DataMartStoreTest
{
	private File file;

	@Before
	public void setUp( ) throws Exception
	{
		Platform.startup( new PlatformConfig( ) );
		file = File.createTempFile( "datamart", ".rptdocument" );
	}

	private void generate( ScriptDataSetDesign dataSet ) throws Exception
	{
		FileArchiveWriter writer = new FileArchiveWriter( file.getPath( ) );
		DataMartExample.generate( null, writer, IDataEngineContext.GENERATION_OPTION_DATAMAT, dataSet );
		// finish completes the archive before the file is reopened for update or for reading.
		writer.finish( );
	}

	private void update( ScriptDataSetDesign dataSet ) throws Exception
	{
		// The finally block closes the archive even when the update throws, as it does in
		// refusesAnUpdateWithOtherColumns.
		ArchiveFile archive = new ArchiveFile( file.getPath( ), "rw+" );
		try
		{
			DataMartExample.generate( new ArchiveReader( archive ), new ArchiveWriter( archive ),
					IDataEngineContext.INCREMENTAL_UPDATE_OPTION_DATAMAT, dataSet );
		}
		finally
		{
			archive.close( );
		}
	}

	/**
	 * Collects, in iterator order, the row numbers the index holds for key under an equality
	 * lookup.
	 */
	private static List<Integer> rows( BTreeIndex index, Object key ) throws DataException
	{
		List<Integer> rows = new ArrayList<Integer>( );
		IOrderedIntSetIterator it = index.getKeyIndex( key, IConditionalExpression.OP_EQ ).iterator( );
		while ( it.hasNext( ) )
			rows.add( it.next( ) );
		return rows;
	}

	@Test
	public void generatesUpdatesAndReadsBack( ) throws Exception
	{
		// a row ACL gives the ACL row index; an alias other than the name is stored under the name;
		// an index column gets its index
		ScriptDataSetDesign dataSet = DataMartExample.createDataSet( 0, 5 );
		// The script gives ACL sales to rows named Rome and hr to every other name.
		dataSet.setRowACL( new ScriptExpression( "row[\"name\"] == 'Rome' ? 'sales' : 'hr'" ) );
		( (ColumnDefinition) dataSet.getResultSetHints( ).get( 0 ) ).setAlias( "city" );
		( (ColumnDefinition) dataSet.getResultSetHints( ).get( 0 ) ).setIndexColumn( true );
		generate( dataSet );
		ScriptDataSetDesign more = DataMartExample.createDataSet( 5, 8 );
		// The appended data set repeats the ACL, alias and index flag of the first one, so its
		// column setup matches the stored one.
		more.setRowACL( dataSet.getRowACL( ) );
		( (ColumnDefinition) more.getResultSetHints( ).get( 0 ) ).setAlias( "city" );
		( (ColumnDefinition) more.getResultSetHints( ).get( 0 ) ).setIndexColumn( true );
		update( more );

		FileArchiveReader reader = new FileArchiveReader( file.getPath( ) );
		List<Object[]> rows = DataMartExample.read( reader );
		StringBuilder names = new StringBuilder( );
		for ( Object[] row : rows )
			names.append( row[0] ).append( row[1] ).append( ' ' );
		// row[1] is the number the script gave the row, so this string fixes both the names and
		// the order read returns them in, including rows 5 to 7 from the update.
		assertEquals( "Rome0 Rome3 Oslo1 Oslo4 Lima2 Lima5 Rome6 Oslo7 ", names.toString( ) );
		assertEquals( 8.75, ( (Number) rows.get( 7 )[2] ).doubleValue( ), 0 );

		// The ACL index is looked up with Integer keys, not the ACL strings.
		BTreeIndex acl = new BTreeIndex( "/DataEngine/DataSets/sales/Index/$$ROW_ACL$$/btreeIndex", reader, Integer.class, null, 0 );
		// ACL 0 (SALES) holds the stored rows of Rome, ACL 1 (HR) the others; the appended rows
		// are added to the indexes
		assertEquals( "[0, 1, 6] [2, 3, 4, 5, 7]", rows( acl, 0 ) + " " + rows( acl, 1 ) );
		// Index entries are positions in stored order, not the script's numbers: Rome0, Rome3 and
		// Rome6 sit at positions 0, 1 and 6 of the read list, which is what both indexes give for
		// Rome.
		BTreeIndex nameIndex = new BTreeIndex( "/DataEngine/DataSets/sales/Index/name/btreeIndex", reader, String.class, null, 0 );
		assertEquals( "[0, 1, 6]", rows( nameIndex, "Rome" ).toString( ) );
		reader.close( );
	}

	@Test
	public void updateWithNoRowsKeepsTheStoredOnes( ) throws Exception
	{
		generate( DataMartExample.createDataSet( 0, 5 ) );
		// createDataSet( 5, 5 ) yields no rows, and the update leaves the five stored rows in
		// place.
		update( DataMartExample.createDataSet( 5, 5 ) );
		FileArchiveReader reader = new FileArchiveReader( file.getPath( ) );
		assertEquals( 5, DataMartExample.read( reader ).size( ) );
		reader.close( );
	}

	@Test
	public void compressedStringsKeepTrailingSpacesAndNulls( ) throws Exception
	{
		// 10000 distinct names of three words are stored as compressed strings
		ScriptDataSetDesign dataSet = DataMartExample.createDataSet( 0, 10000 );
		// The fetch script gives row 7 a null name and row 8 two trailing spaces, the cases the
		// final assertion looks at.
		dataSet.setFetchScript( "if ( i >= 10000 ) return false;"
				+ " row.name = i == 7 ? null : 'city no ' + i + ( i == 8 ? '  ' : '' ); row.qty = i;"
				+ " row.amount = i; row.day = new Date( 2026, 0, 1 ); i++; return true;" );
		generate( dataSet );
		FileArchiveReader reader = new FileArchiveReader( file.getPath( ) );
		List<Object[]> rows = DataMartExample.read( reader );
		reader.close( );
		// Rows 6 and 9 hold ordinary values on either side, so the check also shows that the null
		// and the padded value do not shift their neighbours.
		assertEquals( "city no 6|null|city no 8  |city no 9", rows.get( 6 )[0] + "|" + rows.get( 7 )[0] + "|" + rows.get( 8 )[0] + "|" + rows.get( 9 )[0] );
	}

	@Test
	public void refusesAnUpdateWithOtherColumns( ) throws Exception
	{
		generate( DataMartExample.createDataSet( 0, 5 ) );
		ScriptDataSetDesign other = DataMartExample.createDataSet( 5, 8 );
		( (ColumnDefinition) other.getResultSetHints( ).get( 1 ) ).setDataType( org.eclipse.birt.core.data.DataType.STRING_TYPE );
		try
		{
			update( other );
			// Reached only if update returns normally; the expected outcome is a DataException
			// with the error code below.
			fail( );
		}
		catch ( DataException e )
		{
			assertEquals( "data.datamart.incrementalDatasetMetaDataError", e.getErrorCode( ) );
		}
	}
}
