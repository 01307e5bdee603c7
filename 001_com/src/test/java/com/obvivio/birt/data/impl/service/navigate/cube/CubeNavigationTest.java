/*
 * Builds a small cube once for the whole class, saves it into a temporary report document and
 * reads it back through a CubeDataFetcher that every test shares with the data engine. The tests
 * walk the cube's metadata and fact table, flatten cube query results and sub-cube results into
 * rows, and read a cube cursor as a table. They also check tuple matching in
 * FactableJoinAggregationUtil, run meta queries and apply ACLs to the cube metadata. The helpers
 * at the end turn any ITableNavigator into a header line plus one line per row, which most
 * assertions compare. buildCube must run before any test, and release closes the fetcher, the
 * reader and the engine in that order.
 */
package com.obvivio.birt.data.impl.service.navigate.cube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obvivio.birt.data.api.CubeMetaQuery;
import com.obvivio.birt.data.api.DataSetMetaQuery;
import com.obvivio.birt.data.api.service.navigate.ITableNavigator;
import com.obvivio.birt.data.api.service.navigate.cube.CubeDataFetcher;
import com.obvivio.birt.data.api.service.navigate.cube.ICubeData;
import com.obvivio.birt.data.api.service.navigate.cube.ICubeMeta;
import com.obvivio.birt.data.api.service.navigate.cube.ICubeResults;
import com.obvivio.birt.data.api.service.navigate.cube.IDimensionMeta;
import com.obvivio.birt.data.api.service.navigate.cube.ILevelMeta;
import com.obvivio.birt.data.api.service.navigate.cube.SecuredCubeMeta;
import com.obvivio.birt.data.api.service.navigate.example.CubeNavigationExample;
import com.obvivio.birt.data.impl.datamart.CubeMetaACLHolder;
import com.obvivio.birt.data.impl.datamart.DimensionACLHolder;
import com.obvivio.birt.data.impl.datamart.LevelACLHolder;
import com.obvivio.birt.data.impl.datamart.MeasureACLHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.archive.FileArchiveReader;
import org.eclipse.birt.core.archive.FileArchiveWriter;
import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.core.framework.PlatformConfig;
import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IResultMetaData;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.ColumnDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptDataSetDesign;
import org.eclipse.birt.data.engine.api.querydefn.ScriptDataSourceDesign;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.impl.DataEngineImpl;
import org.eclipse.birt.data.engine.impl.StopSign;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.eclipse.birt.data.engine.olap.api.query.IHierarchyDefinition;
import org.eclipse.birt.data.engine.olap.data.api.CubeQueryExecutorHelper;
import org.eclipse.birt.data.engine.olap.data.api.cube.CubeMaterializer;
import org.eclipse.birt.data.engine.olap.data.api.cube.IDimension;
import org.eclipse.birt.data.engine.olap.data.api.cube.ILevelDefn;
import org.eclipse.birt.data.engine.olap.data.document.CubeRADocumentManagerFactory;
import org.eclipse.birt.data.engine.olap.data.impl.dimension.LevelDefinition;
import org.eclipse.birt.data.engine.olap.impl.query.CubeQueryDefinition;
import org.eclipse.birt.data.engine.olap.impl.query.PreparedCubeQuery;
import org.eclipse.birt.data.engine.olap.impl.query.SubCubeQueryDefinition;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Cube "Sales": dimension Geo (levels Country, City), dimension Year (level Year), measure Amount,
 * facts DE/Berlin/2020/10, FR/Paris/2020/20, DE/Munich/2021/5.
 */
public class CubeNavigationTest
{
	/**
	 * Expressions for the Country level of Geo and the Year level of Year; they serve both as
	 * binding expressions and as aggregate-on targets, so they must match the dimension and level
	 * names of the cube.
	 */
	private static final String COUNTRY = "dimension[\"Geo\"][\"Country\"]";
	private static final String YEAR = "dimension[\"Year\"][\"Year\"]";

	/**
	 * Set once in buildCube and used by every test; the engine's session and shared scope back all
	 * query executions.
	 */
	private static DataEngineImpl engine;
	private static FileArchiveReader reader;
	private static CubeDataFetcher fetcher;

	@BeforeClass
	public static void buildCube( ) throws Exception
	{
		Platform.startup( new PlatformConfig( ) );
		engine = new DataEngineImpl( DataEngineContext.newInstance( DataEngineContext.DIRECT_PRESENTATION, null, null, null ) );
		CubeMaterializer materializer = new CubeMaterializer( engine, String.valueOf( engine.hashCode( ) ) );
		// Geo has one hierarchy with levels Country then City over three members; Year has a
		// single integer level over 2020 and 2021.
		IDimension geo = materializer.createDimension( "Geo", materializer.createHierarchy( "Geo", "Geo",
				new CubeNavigationExample.Rows( new String[]{ "Country", "City" }, new int[]{ DataType.STRING_TYPE, DataType.STRING_TYPE },
						new Object[][]{ { "DE", "Berlin" }, { "DE", "Munich" }, { "FR", "Paris" } } ),
				new ILevelDefn[]{ new LevelDefinition( "Country", new String[]{ "Country" }, null ),
						new LevelDefinition( "City", new String[]{ "City" }, null ) }, new StopSign( ) ) );
		IDimension year = materializer.createDimension( "Year", materializer.createHierarchy( "Year", "Year",
				new CubeNavigationExample.Rows( new String[]{ "Year" }, new int[]{ DataType.INTEGER_TYPE }, new Object[][]{ { 2020 }, { 2021 } } ),
				new ILevelDefn[]{ new LevelDefinition( "Year", new String[]{ "Year" }, null ) }, new StopSign( ) ) );
		// The level columns are grouped per dimension in the same order as the dimensions array;
		// the three facts give Amount 10, 20 and 5.
		materializer.createCube( "Sales", new String[][]{ { "Country", "City" }, { "Year" } }, new IDimension[]{ geo, year },
				new CubeNavigationExample.Rows( new String[]{ "Country", "City", "Year", "Amount" },
						new int[]{ DataType.STRING_TYPE, DataType.STRING_TYPE, DataType.INTEGER_TYPE, DataType.DOUBLE_TYPE },
						new Object[][]{ { "DE", "Berlin", 2020, 10.0 }, { "FR", "Paris", 2020, 20.0 }, { "DE", "Munich", 2021, 5.0 } } ),
				new String[]{ "Amount" }, new StopSign( ) );
		// The document is removed when the JVM exits; the reader opened on it stays open until
		// release.
		File doc = File.createTempFile( "cube", ".rptdocument" );
		doc.deleteOnExit( );
		FileArchiveWriter writer = new FileArchiveWriter( doc.getPath( ) );
		materializer.saveCubeToReportDocument( "Sales", writer, new StopSign( ) );
		// finish completes the archive so that the reader can open it.
		writer.finish( );
		reader = new FileArchiveReader( doc.getPath( ) );
		fetcher = new CubeDataFetcher( reader );
	}

	@AfterClass
	public static void release( ) throws Exception
	{
		// The fetcher is released before the reader it was built on is closed.
		fetcher.release( );
		reader.close( );
		engine.shutdown( );
	}

	@Test
	public void metaDataIsReadFromTheDocument( ) throws Exception
	{
		ICubeMeta meta = fetcher.getCubeData( "Sales" ).getMeta( );
		// Key names are dimension.hierarchy.level, listed dimension by dimension and level by
		// level, each followed by its type code.
		assertEquals( "[Geo.Country.Country 5, Geo.City.City 5, Year.Year.Year 2]", keys( meta ).toString( ) );
		assertEquals( "Amount", meta.getMeasures( ).get( 0 ).getNativeName( ) );
		assertEquals( DataType.DOUBLE_TYPE, meta.getMeasures( ).get( 0 ).getType( ) );
	}

	@Test
	public void factRowsAreNavigable( ) throws Exception
	{
		// The fact table has one column per level key and one per measure, named as in the
		// metadata.
		ITableNavigator table = fetcher.getCubeData( "Sales" ).getFactTable( );
		assertEquals( "Geo.Country.Country Geo.City.City Year.Year.Year Amount", columns( table ) );
		assertTrue( table.first( ) );
		// getIndex counts from 1: first is at 1 and last at 3 for the three facts.
		assertEquals( 1, table.getIndex( ) );
		assertTrue( table.isFirst( ) );
		assertTrue( table.last( ) );
		assertEquals( 3, table.getIndex( ) );
		assertTrue( table.isLast( ) );
		// The last row is Paris, so the table order differs from the order the facts were given
		// in.
		assertEquals( "FR Paris 2020 20.0", row( table ) );
		// moveTo counts from 0 while getIndex counts from 1: moveTo(1) lands on Munich, the second
		// row, and moveTo(3) runs past the last of three rows.
		assertTrue( table.moveTo( 1 ) );
		assertEquals( "DE Munich 2021 5.0", row( table ) );
		assertTrue( table.previous( ) );
		assertEquals( "DE Berlin 2020 10.0", row( table ) );
		assertFalse( table.moveTo( 3 ) );
		assertTrue( table.isAfterLast( ) );
		table.close( );
	}

	@Test
	public void cubeQueryResultsFlattenIntoRows( ) throws Exception
	{
		// Only Country is on an edge, yet the flattened table has a row per fact with every level;
		// amount is summed per country, 10 + 5 = 15 on both DE rows and 20 for FR. Bound columns
		// take their binding names and the others take names such as Geo/City@Cube and
		// Amount@Cube.
		CubeResults results = execute( query( false ) );
		assertEquals( "country Geo/City@Cube Year/Year@Cube Amount@Cube amount\n"
				+ "DE Berlin 2020 10.0 15.0\nDE Munich 2021 5.0 15.0\nFR Paris 2020 20.0 20.0\n",
				rows( results.getFactTable( ) ) );
		// The results' metadata still lists both dimensions, although only Geo is on an edge.
		assertEquals( 2, results.getMeta( ).getDimensions( ).size( ) );
		results.close( );
	}

	@Test
	public void subCubeKeepsTheRowsOfItsMembers( ) throws Exception
	{
		// The parent query has Country on rows and Year on columns, so its amount is summed per
		// country and year.
		CubeResults parent = execute( query( true ) );
		ScriptContext cx = new ScriptContext( );
		// The sub-cube over the parent's results keeps only the DE Berlin 2020 fact, with amount
		// 10.0; the year column now takes the name of the parent's year binding.
		SubCubeResults sub = new SubCubeResults( new SubCubeQueryDefinition( "sub", YEAR, COUNTRY ), parent,
				engine.getSession( ).getSharedScope( ), cx );
		assertEquals( "country Geo/City@Cube year Amount@Cube amount\nDE Berlin 2020 10.0 10.0\n",
				rows( sub.getFactTable( ) ) );
		// The script context is closed only after the sub-cube table has been read, and before the
		// parent results.
		cx.close( );
		parent.close( );
	}

	/**
	 * A cube cursor read as a table leaves out the positions without an amount (FR in 2021); a
	 * binding without a script expression takes the slot of a level no binding claims.
	 */
	@Test
	public void cursorNavigatorGivesTheCellsWithValues( ) throws Exception
	{
		CubeQueryDefinition query = query( true );
		// The row and column edges cross Country with Year into four positions; the columns are
		// the binding names in the order they were added: country, year, amount.
		CubeResults results = execute( query );
		assertEquals( "country year amount\nDE 2020 10.0\nDE 2021 5.0\nFR 2020 20.0\n",
				rows( new CursorNavigator( query, results.getCubeCursor( ), true, false ) ) );
		results.close( );

		// No execution is needed here: CursorMetadata alone decides the column names from the
		// query's levels and bindings.
		CubeQueryDefinition counted = new CubeQueryDefinition( "Sales" );
		IHierarchyDefinition geo = counted.createEdge( ICubeQueryDefinition.ROW_EDGE ).createDimension( "Geo" ).createHierarchy( "Geo" );
		geo.createLevel( "Country" );
		geo.createLevel( "City" );
		counted.addBinding( new Binding( "country", new ScriptExpression( COUNTRY ) ) );
		Binding count = new Binding( "count" );
		count.setAggrFunction( "COUNT" );
		counted.addBinding( count );
		// country claims the Country level by its expression, so count, which has only an
		// aggregate function, is named at index 1, the City slot.
		CursorMetadata meta = new CursorMetadata( counted, true );
		assertEquals( "country count", meta.getColumnName( 0 ) + " " + meta.getColumnName( 1 ) );
	}

	/**
	 * A matched tuple gives the aggregation values pushed with it, none when it was pushed without.
	 */
	@Test
	public void factTableJoinGivesTheValuesOfTheMatchedTuple( )
	{
		// Tuples are pushed with their aggregation values; match looks a tuple up and on success
		// makes its values the ones getAggrValues returns.
		FactableJoinAggregationUtil join = new FactableJoinAggregationUtil( 2 );
		join.pushKey( new Object[]{ "DE", "Berlin" }, new Object[]{ 10.0 } );
		join.pushKey( new Object[]{ "DE", "Munich" }, null );
		assertTrue( join.match( new Object[]{ "DE", "Berlin" } ) );
		assertEquals( 10.0, join.getAggrValues( )[0] );
		assertTrue( join.match( new Object[]{ "DE", "Munich" } ) );
		// The Munich tuple was pushed with null values, so after its match the result is null, not
		// the Berlin values left from the previous match.
		assertNull( join.getAggrValues( ) );
	}

	@Test
	public void metaQueriesGiveTheMetaData( ) throws Exception
	{
		ICubeMeta meta = fetcher.getCubeData( "Sales" ).getMeta( );
		// A meta query executed with no outer results gives results whose meta equals the meta it
		// was prepared with.
		ICubeResults results = (ICubeResults) new PreparedCubeMetaQuery( new CubeMetaQuery( "Sales" ), meta ).execute( null );
		assertEquals( meta, results.getMeta( ) );

		ScriptDataSetDesign dataSet = new ScriptDataSetDesign( "Orders" );
		dataSet.setDataSource( "Script" );
		dataSet.addResultSetHint( new ColumnDefinition( "Country" ) );
		// The fetch script returns false at once, so the set has no rows; the meta query still
		// gives the column from its result set hint.
		dataSet.setFetchScript( "return false;" );
		engine.defineDataSource( new ScriptDataSourceDesign( "Script" ) );
		engine.defineDataSet( dataSet );
		DataSetMetaQuery query = new DataSetMetaQuery( );
		query.setDataSetName( "Orders" );
		// The engine's result metadata counts columns from 1, unlike the navigators in the helpers
		// below, which count from 0.
		IResultMetaData columns = engine.prepare( query, new HashMap( ) ).execute( null ).getResultIterator( ).getResultMetaData( );
		assertEquals( 1, columns.getColumnCount( ) );
		assertEquals( "Country", columns.getColumnName( 1 ) );
	}

	@Test
	public void aclHidesDimensionsLevelsAndMeasures( ) throws Exception
	{
		// An empty ACL list leaves the cube and Geo open; a non-empty list shows an element only
		// when it shares an index with the user's ACLs.
		CubeMetaACLHolder acl = new CubeMetaACLHolder( Collections.<Integer>emptyList( ), "Sales" );
		DimensionACLHolder geo = new DimensionACLHolder( Collections.<Integer>emptyList( ), "Geo" );
		geo.addLevel( new LevelACLHolder( Arrays.asList( 1, 3 ), "Country" ) );
		geo.addLevel( new LevelACLHolder( Arrays.asList( 2 ), "City" ) );
		acl.addDimension( geo );
		acl.addDimension( new DimensionACLHolder( Arrays.asList( 2 ), "Year" ) );
		acl.addMeasure( new MeasureACLHolder( Arrays.asList( 2 ), "Amount" ) );
		// With user ACLs [1], Country (1, 3) stays while City, Year and Amount (2) are hidden,
		// leaving one level key and no measure. The cube is loaded straight from the document
		// through a RA document manager rather than through the fetcher.
		ICubeMeta meta = new SecuredCubeMeta( "Sales", CubeQueryExecutorHelper.loadCube( "Sales",
				CubeRADocumentManagerFactory.createRADocumentManager( "Sales", reader ), new StopSign( ) ),
				Arrays.asList( 1 ), acl );
		assertEquals( "[Geo.Country.Country 5]", keys( meta ).toString( ) );
		assertTrue( meta.getMeasures( ).isEmpty( ) );
	}

	/**
	 * amount's aggregate-on list follows the edges: Country alone, or Country and Year when byYear
	 * is set. Bindings are added as country, then year, then amount, which fixes the column order
	 * seen in the assertions.
	 */
	private static CubeQueryDefinition query( boolean byYear ) throws Exception
	{
		CubeQueryDefinition query = new CubeQueryDefinition( "Sales" );
		query.createEdge( ICubeQueryDefinition.ROW_EDGE ).createDimension( "Geo" ).createHierarchy( "Geo" ).createLevel( "Country" );
		query.createMeasure( "Amount" );
		query.addBinding( new Binding( "country", new ScriptExpression( COUNTRY ) ) );
		Binding sum = new Binding( "amount", new ScriptExpression( "measure[\"Amount\"]" ) );
		sum.setAggrFunction( "SUM" );
		sum.addAggregateOn( COUNTRY );
		if ( byYear )
		{
			query.createEdge( ICubeQueryDefinition.COLUMN_EDGE ).createDimension( "Year" ).createHierarchy( "Year" ).createLevel( "Year" );
			query.addBinding( new Binding( "year", new ScriptExpression( YEAR ) ) );
			sum.addAggregateOn( YEAR );
		}
		query.addBinding( sum );
		return query;
	}

	private static CubeResults execute( CubeQueryDefinition query ) throws Exception
	{
		// The same map is passed to prepare and to CubeResults, and every result shares the
		// engine's session and shared scope.
		Map appContext = new HashMap( );
		return new CubeResults( null, (PreparedCubeQuery) engine.prepare( query, appContext ), engine.getSession( ),
				engine.getSession( ).getSharedScope( ), engine.getContext( ), appContext );
	}

	/**
	 * Takes the first key of every level, dimension by dimension, as its native name and type.
	 */
	private static List<String> keys( ICubeMeta meta )
	{
		List<String> keys = new ArrayList<String>( );
		for ( IDimensionMeta dimension : meta.getDimensions( ) )
			for ( ILevelMeta level : dimension.getLevels( ) )
				keys.add( level.getKeys( ).get( 0 ).getNativeName( ) + " " + level.getKeys( ).get( 0 ).getType( ) );
		return keys;
	}

	private static String columns( ITableNavigator table ) throws Exception
	{
		StringBuilder line = new StringBuilder( );
		// ITableNavigator metadata counts columns from 0.
		for ( int i = 0; i < table.getMeta( ).getColumnCount( ); i++ )
			line.append( i > 0 ? " " : "" ).append( table.getMeta( ).getColumnName( i ) );
		return line.toString( );
	}

	private static String row( ITableNavigator table ) throws Exception
	{
		StringBuilder line = new StringBuilder( );
		for ( int i = 0; i < table.getMeta( ).getColumnCount( ); i++ )
			line.append( i > 0 ? " " : "" ).append( table.getValue( i ) );
		return line.toString( );
	}

	/**
	 * Prints the header and then each row reached by next, starting before the first row, and
	 * closes the table, so the navigator cannot be read again after this.
	 */
	private static String rows( ITableNavigator table ) throws Exception
	{
		StringBuilder rows = new StringBuilder( columns( table ) ).append( '\n' );
		while ( table.next( ) )
			rows.append( row( table ) ).append( '\n' );
		table.close( );
		return rows.toString( );
	}
}
