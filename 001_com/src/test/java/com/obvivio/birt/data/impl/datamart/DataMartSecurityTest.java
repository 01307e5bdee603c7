/*
 * Tests of row, column and cube metadata ACLs over data marts. One test generates an example data
 * mart, opens it through SecuredDataMartStorage with several users' ACL lists and compares the
 * rows each may read. Others check how ACL names are merged into an index map, how ACLFilter keeps
 * rows, and how cube ACL holders are saved to and loaded from a report document. The last one
 * covers TransientDataMartPopulator passing on the errors of its iterator. DataMartStorage gives
 * data objects only between opening its archive reader and close.
 */
package com.obvivio.birt.data.impl.datamart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.obvivio.birt.data.api.Security;
import com.obvivio.birt.data.impl.datamart.example.DataMartSecurityExample;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.archive.compound.ArchiveFile;
import org.eclipse.birt.core.archive.compound.ArchiveWriter;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.core.framework.PlatformConfig;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IBaseResultIterator;
import org.eclipse.birt.data.engine.api.IResultMetaData;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.executor.ResultClass;
import org.eclipse.birt.data.engine.executor.ResultFieldMetadata;
import org.junit.Test;

public class DataMartSecurityTest
{
	/**
	 * Each row becomes its first two values joined, a slash, the third value and a space: Rome, 0,
	 * 0.0 gives "Rome0/0.0 ".
	 */
	private static String names( List<Object[]> rows )
	{
		StringBuilder result = new StringBuilder( );
		for ( Object[] row : rows )
			result.append( row[0] ).append( row[1] ).append( '/' ).append( row[2] ).append( ' ' );
		return result.toString( );
	}

	@Test
	public void opensTheDataMartForEachUsersACLs( ) throws Exception
	{
		Platform.startup( new PlatformConfig( ) );
		File file = DataMartSecurityExample.generate( 4 );

		DataMartStorage storage = new DataMartStorage( new ArchiveFile( file.getPath( ), "r" ) );
		// no reader opened yet: nothing to give
		assertNull( storage.getDataObject( "ACLCollection", null, null ) );
		// Opens the archive reader; before this call getDataObject gave null.
		storage.getArchiveReader( );
		SecuredDataMartStorage secured = DataMartSecurityExample.fetch( storage );
		// ACL names are kept upper case with an index each: here HR is 0 and SALES is 1.
		assertEquals( "{HR=0, SALES=1}", ACLUtil.getACLMap( secured ).toString( ) );
		// The key is the data set name and the column name joined by "|$|"; a column the set does
		// not hold gives null rather than an exception.
		assertNull( storage.getDataObject( "sales|$|nosuchcolumn", Integer.class, null ) );

		// SALES sees the rows of Rome, not the HR column amount; HR and SALES see all; no ACL, nothing
		assertEquals( "Rome0/null Rome3/null ", names( DataMartSecurityExample.read( DataMartSecurityExample.open( secured, new Security( "sales" ) ) ) ) );
		// With both ACLs all four rows and the third column are visible; the row order Rome, Rome,
		// Oslo, Lima is fixed by this assertion.
		assertEquals( "Rome0/0.0 Rome3/3.75 Oslo1/1.25 Lima2/2.5 ", names( DataMartSecurityExample.read( DataMartSecurityExample.open( secured, new Security( "hr, sales" ) ) ) ) );
		// A null ACL list splits into no ACLs, so open gives a reader with no rows.
		assertEquals( "", names( DataMartSecurityExample.read( DataMartSecurityExample.open( secured, new Security( (String) null ) ) ) ) );
		// a closed storage gives nothing more
		storage.close( );
		assertNull( storage.getDataObject( "sales|$|name", String.class, null ) );
	}

	@Test
	public void mergesACLNamesAndFiltersRowsByACL( ) throws Exception
	{
		Map<String, Integer> acls = new HashMap<String, Integer>( );
		acls.put( "SALES", 0 );
		// Names are trimmed and upper-cased and kept in list order; a name not yet in the map is
		// added with the next index, so with SALES at 0, IT gets 1.
		assertEquals( Arrays.asList( "SALES", "IT" ), ACLUtil.getMergedACLs( "sales, it", acls ) );
		assertEquals( Integer.valueOf( 1 ), acls.get( "IT" ) );

		List<List<Integer>> rows = new ArrayList<List<Integer>>( );
		rows.add( Arrays.asList( 0 ) );
		rows.add( Arrays.asList( 1 ) );
		rows.add( Arrays.asList( 0, 1 ) );
		// Each inner list holds the ACL indexes of one row: row 0 has 0, row 1 has 1, row 2 has
		// both. With allowed ACL 1, a row passes when its list holds 1, giving false, true, true.
		ACLFilter filter = new ACLFilter( new ListBasedRowACL( rows ), Arrays.asList( 1 ) );
		StringBuilder kept = new StringBuilder( );
		for ( int i = 0; i < 3; i++ )
			kept.append( filter.process( null, i ) ).append( ' ' );
		assertEquals( "false true true ", kept.toString( ) );
	}

	@Test
	public void savesAndLoadsCubeMetaACLs( ) throws Exception
	{
		Platform.startup( new PlatformConfig( ) );
		Map<String, Integer> acls = new HashMap<String, Integer>( );
		acls.put( "SALES", 0 );
		acls.put( "HR", 1 );
		// Holders are built from ACL names and the shared name-to-index map; after loading,
		// getACLs gives the indexes, SALES as 0 and HR as 1.
		CubeMetaACLHolder cube = new CubeMetaACLHolder( "Sales", Arrays.asList( "SALES" ), acls );
		cube.addMeasure( new MeasureACLHolder( "Amount", Arrays.asList( "HR" ), acls ) );
		DimensionACLHolder geo = new DimensionACLHolder( "Geo", new ArrayList<String>( ), acls );
		LevelACLHolder city = new LevelACLHolder( "City", new ArrayList<String>( ), acls );
		city.addMemberACLHolder( new MemberACLHolder( "Rome", Arrays.asList( "SALES" ), acls ) );
		geo.addLevel( city );
		cube.addDimension( geo );
		// The context is in generation mode over a writer on a new temp archive; loading back uses
		// the same context.
		DataEngineContext context = DataEngineContext.newInstance( DataEngineContext.MODE_GENERATION, null, null,
				new ArchiveWriter( new ArchiveFile( File.createTempFile( "cube", ".rptdocument" ).getPath( ), "rw+" ) ) );
		// The list names the dimensions to save; Geo is the only one the cube has.
		ACLUtil.saveCubeMetaACLs( cube, Arrays.asList( "Geo" ), context );

		CubeMetaACLHolder loaded = ACLUtil.loadCubeMetaACLs( "Sales", context );
		assertEquals( Arrays.asList( 0 ), loaded.getACLs( ) );
		assertEquals( Arrays.asList( 1 ), loaded.getMeasures( ).get( 0 ).getACLs( ) );
		LevelACLHolder level = loaded.getDimensions( ).get( 0 ).getLevel( "City" );
		// The loaded City level lists Rome as its accessible member, and that member's ACLs are
		// [0], the index of SALES.
		assertEquals( "[Rome] [0]", level.getAccissibleMembers( ) + " " + level.getMemberHolders( ).get( 0 ).getACLs( ) );
	}

	/**
	 * A failing read of a data mart column or of the next row is reported; a computed column, which
	 * the data mart does not hold, is left to the engine.
	 */
	@Test
	public void populatorReportsAFailingIterator( ) throws Exception
	{
		// next succeeds once and throws on any later call, and getValue always throws with the
		// column name in the message, so the populator's first next fails on the value read and
		// its second on the iterator's next.
		IBaseResultIterator failing = new IBaseResultIterator( ) {

			private boolean started;

			public IResultMetaData getResultMetaData( )
			{
				return null;
			}

			public int getRowIndex( )
			{
				return 0;
			}

			public Object getValue( String name ) throws BirtException
			{
				throw new DataException( "broken " + name );
			}

			public void close( )
			{
			}

			public boolean isEmpty( )
			{
				return false;
			}

			public boolean next( ) throws BirtException
			{
				if ( started )
					throw new DataException( "broken" );
				started = true;
				return true;
			}
		};
		List<ResultFieldMetadata> fields = new ArrayList<ResultFieldMetadata>( );
		// The first field is flagged true; were it read from the iterator, the first error code
		// would name "computed" instead of "a".
		fields.add( new ResultFieldMetadata( 1, "computed", "computed", Integer.class, null, true ) );
		fields.add( new ResultFieldMetadata( 2, "a", "a", Integer.class, null, false ) );
		TransientDataMartPopulator populator = new TransientDataMartPopulator( failing, new ResultClass( fields ) );
		try
		{
			populator.next( );
			fail( );
		}
		catch ( DataException e )
		{
			// The message given to the DataException comes back as its error code, which is how
			// the failing column name is checked.
			assertEquals( "broken a", e.getErrorCode( ) );
		}
		try
		{
			populator.next( );
			fail( );
		}
		catch ( DataException e )
		{
			assertEquals( "broken", e.getErrorCode( ) );
		}
	}
}
