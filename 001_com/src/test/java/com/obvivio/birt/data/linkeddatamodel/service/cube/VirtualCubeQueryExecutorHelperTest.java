package com.obvivio.birt.data.linkeddatamodel.service.cube;

import static org.junit.Assert.assertEquals;

import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.ILinkedDataModelCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularCursor;
import com.obvivio.birt.data.linkeddatamodel.impl.mdquery.MultiDimensionalCursor;
import com.obvivio.birt.data.linkeddatamodel.service.LinkedDataResultIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.core.framework.PlatformConfig;
import org.eclipse.birt.data.engine.api.DataEngine;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.ConditionalExpression;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.impl.DataEngineImpl;
import org.eclipse.birt.data.engine.impl.StopSign;
import org.eclipse.birt.data.engine.olap.api.query.CubeFilterDefinition;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.eclipse.birt.data.engine.olap.api.query.IHierarchyDefinition;
import org.eclipse.birt.data.engine.olap.api.query.ILevelDefinition;
import org.eclipse.birt.data.engine.olap.data.api.DimLevel;
import org.eclipse.birt.data.engine.olap.data.api.IAggregationResultSet;
import org.eclipse.birt.data.engine.olap.data.api.ILevel;
import org.eclipse.birt.data.engine.olap.data.api.MeasureInfo;
import org.eclipse.birt.data.engine.olap.data.api.cube.IDimension;
import org.eclipse.birt.data.engine.olap.data.impl.AggregationDefinition;
import org.eclipse.birt.data.engine.olap.data.impl.AggregationFunctionDefinition;
import org.eclipse.birt.data.engine.olap.data.impl.dimension.Level;
import org.eclipse.birt.data.engine.olap.data.impl.dimension.LevelDefinition;
import org.eclipse.birt.data.engine.olap.impl.query.CubeQueryDefinition;
import org.eclipse.birt.data.engine.olap.impl.query.CubeQueryExecutor;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sums of amounts over a virtual cube on linked data set rows (region, city, year, amount),
 * run by VirtualCubeQueryExecutorHelper with the filters BIRT's CubeQueryExecutor makes of a cube
 * query. The rows are given in memory.
 */
public class VirtualCubeQueryExecutorHelperTest
{
	/**
	 * The column order here fixes the positions the cube below reads: region 0, city 1, year 2,
	 * amount 3.
	 */
	private static final String[] COLUMNS = { "region", "city", "year", "amount" };
	private static final int[] TYPES = { DataType.STRING_TYPE, DataType.STRING_TYPE, DataType.INTEGER_TYPE, DataType.DOUBLE_TYPE };
	/**
	 * Sums per city: Oslo 10 + 20 + 6 = 36, Rome 30 + 7 = 37, Delhi 40, Tokyo 25 + 8 = 33, Lima
	 * 12, Quito 3. The two Oslo 2016 rows are adjacent and share every key.
	 */
	private static final Object[][] ROWS = {
			{ "Europe", "Oslo", 2015, 10.0 },
			{ "Europe", "Oslo", 2016, 20.0 },
			{ "Europe", "Oslo", 2016, 6.0 },
			{ "Europe", "Rome", 2016, 30.0 },
			{ "Europe", "Rome", 2015, 7.0 },
			{ "Asia", "Delhi", 2016, 40.0 },
			{ "Asia", "Tokyo", 2016, 25.0 },
			{ "Asia", "Tokyo", 2015, 8.0 },
			{ "America", "Lima", 2016, 12.0 },
			{ "America", "Quito", 2016, 3.0 } };
	/**
	 * Region before city, the order of the customer hierarchy, so each result line reads
	 * region/city.
	 */
	private static final DimLevel[] CITIES = { new DimLevel( "customer", "region" ), new DimLevel( "customer", "city" ) };

	private static DataEngineContext context;
	private static DataEngineImpl engine;

	// the city level of the last query made
	private ILevelDefinition city;

	@BeforeClass
	public static void startEngine( ) throws Exception
	{
		// The BIRT platform is started before a data engine is made.
		Platform.startup( new PlatformConfig( ) );
		context = DataEngineContext.newInstance( DataEngineContext.DIRECT_PRESENTATION, null, null, null );
		engine = (DataEngineImpl) DataEngine.newDataEngine( context );
	}

	@AfterClass
	public static void stopEngine( )
	{
		engine.shutdown( );
	}

	/**
	 * A cube query with customer (region, city) on the rows and total = the sum of amounts per
	 * city.
	 */
	private ICubeQueryDefinition query( ) throws Exception
	{
		ICubeQueryDefinition query = new CubeQueryDefinition( "sales" );
		IHierarchyDefinition customer = query.createEdge( ICubeQueryDefinition.ROW_EDGE )
				.createDimension( "customer" )
				.createHierarchy( "customer" );
		customer.createLevel( "region" );
		// Reset on every call, so a filter must take its target level from the query built just
		// before it.
		city = customer.createLevel( "city" );
		query.createMeasure( "amount" );
		Binding total = new Binding( "total", new ScriptExpression( "measure[\"amount\"]" ) );
		total.setAggrFunction( "SUM" );
		total.addAggregateOn( "dimension[\"customer\"][\"region\"]" );
		total.addAggregateOn( "dimension[\"customer\"][\"city\"]" );
		query.addBinding( total );
		return query;
	}

	private static CubeFilterDefinition filter( String expr, int operator, String operand )
	{
		return new CubeFilterDefinition( new ConditionalExpression( expr, operator, operand ) );
	}

	/**
	 * Runs the aggregations with the query's filters, the way BIRT's cube query executor runs them
	 * on a stored cube.
	 */
	private static IAggregationResultSet[] execute( VirtualCube cube, ICubeQueryDefinition query,
			AggregationDefinition[] aggregations ) throws Exception
	{
		// The executor sorts the query's filters into script, simple level, aggregated measure and
		// fact-row measure filters. Each kind goes to the helper through its own method.
		CubeQueryExecutor executor = new CubeQueryExecutor( null, query, engine.getSession( ), engine.getSession( ).getSharedScope( ), context );
		VirtualCubeQueryExecutorHelper helper = new VirtualCubeQueryExecutorHelper( cube,
				executor.getComputedMeasureHelper( ),
				null );
		helper.addJSFilter( executor.getDimensionFilterEvalHelpers( ) );
		helper.addSimpleLevelFilter( executor.getdimensionSimpleFilter( ) );
		helper.addAggrMeasureFilter( executor.getMeasureFilterEvalHelpers( ) );
		helper.addMeasureFilter( executor.getFacttableBasedFilterHelpers( ) );
		helper.setCubeQueryExecutor( executor );
		return helper.execute( aggregations, new StopSign( ) );
	}

	/**
	 * The cube over rows of region, city, year and amount: dimension customer (region, city, with
	 * the attribute region of a city) and time (year), measure amount.
	 */
	private static VirtualCube createCube( LinkedDataResultIterator facts ) throws Exception
	{
		IDimension customer = new VirtualDimension( "customer",
				new VirtualHierarchy( "customer", new ILevel[]{ level( "region", DataType.STRING_TYPE ), level( "city", DataType.STRING_TYPE, "city/region" ) } ),
				false );
		IDimension time = new VirtualDimension( "time",
				new VirtualHierarchy( "time", new ILevel[]{ level( "year", DataType.INTEGER_TYPE ) } ),
				false );
		// Per dimension and level, positions in COLUMNS: region 0, city 1, year 2. The one
		// attribute of city reads column 0, the region. The measure amount reads column 3.
		return new VirtualCube( "sales",
				facts,
				new IDimension[]{ customer, time },
				new int[][][]{ { { 0 }, { 1 } }, { { 2 } } },
				new int[][][]{ { {}, { 0 } }, { {} } },
				new MeasureInfo[]{ new MeasureInfo( "amount", DataType.DOUBLE_TYPE ) },
				new int[]{ 3 } );
	}

	private static ILevel level( String name, int type, String... attributes ) throws Exception
	{
		return new Level( null, new LevelDefinition( name, new String[]{ name }, attributes ), new int[]{ type }, new int[attributes.length], 0, null );
	}

	/**
	 * The sum of amounts per member of the given levels, one "member/member=sum" per line.
	 */
	private static List<String> sums( Object[][] rows, ICubeQueryDefinition query, DimLevel[] levels )
			throws Exception
	{
		int[] sortTypes = new int[levels.length];
		// Both aggregations are on the same levels. Only the second, the one with the SUM, is read
		// below, as index 1.
		AggregationDefinition[] aggregations = {
				new AggregationDefinition( levels, sortTypes, null ),
				new AggregationDefinition( levels, sortTypes, new AggregationFunctionDefinition[]{ new AggregationFunctionDefinition( "total", "amount", "SUM" ) } ) };
		IAggregationResultSet result = execute( createCube( new MultiDimensionalCursor.FactTable( new Rows( rows ) ) ),
				query,
				aggregations )[1];
		List<String> lines = new ArrayList<String>( );
		for ( int i = 0; i < result.length( ); i++ )
		{
			result.seek( i );
			String line = "";
			for ( int level = 0; level < levels.length; level++ )
				line += ( level == 0 ? "" : "/" ) + result.getLevelKeyValue( level )[0];
			lines.add( line + "=" + result.getAggregationValue( 0 ) );
		}
		return lines;
	}

	/**
	 * Year 2016 only, the 3 cities with the largest sums. Oslo has two rows
	 * in 2016 one after the other, with the same keys.
	 */
	@Test
	public void levelFilterAndTopN( ) throws Exception
	{
		ICubeQueryDefinition query = query( );
		// The operand is an expression: 2016 bare for the integer year, quoted strings for string
		// levels.
		query.addFilter( filter( "dimension[\"time\"][\"year\"]", IConditionalExpression.OP_EQ, "2016" ) );
		CubeFilterDefinition top3 = filter( "data[\"total\"]", IConditionalExpression.OP_TOP_N, "3" );
		top3.setTargetLevel( city );
		query.addFilter( top3 );
		// Sums in 2016: Delhi 40, Rome 30, Oslo 20 + 6 = 26, Tokyo 25, Lima 12, Quito 3. Oslo
		// reaches the top 3 only if both of its rows count, and it beats Tokyo by 1.
		assertEquals( Arrays.asList( "Asia/Delhi=40.0", "Europe/Oslo=26.0", "Europe/Rome=30.0" ),
				sums( ROWS, query, CITIES ) );
	}

	/**
	 * A script filter on the same dimension as a simple filter keeps to what the simple filter
	 * kept: Lima passes the script, but is not in Europe.
	 */
	@Test
	public void scriptFilterAfterSimpleFilter( ) throws Exception
	{
		ICubeQueryDefinition query = query( );
		query.addFilter( filter( "dimension[\"customer\"][\"region\"]", IConditionalExpression.OP_EQ, "\"Europe\"" ) );
		query.addFilter( new CubeFilterDefinition( new ScriptExpression( "dimension[\"customer\"][\"city\"] == \"Oslo\" || dimension[\"customer\"][\"city\"] == \"Lima\"" ) ) );
		// The region filter leaves Oslo and Rome, and the script keeps Oslo: 10 + 20 + 6 = 36.
		assertEquals( Arrays.asList( "Europe/Oslo=36.0" ), sums( ROWS, query, CITIES ) );
	}

	/**
	 * A top-N filter on a dimension level ranks only the members other filters kept.
	 */
	@Test
	public void topNAfterSimpleFilter( ) throws Exception
	{
		ICubeQueryDefinition query = query( );
		query.addFilter( filter( "dimension[\"customer\"][\"region\"]", IConditionalExpression.OP_EQ, "\"Asia\"" ) );
		query.addFilter( filter( "dimension[\"customer\"][\"city\"]", IConditionalExpression.OP_TOP_N, "1" ) );
		// Asia only, and Tokyo's sum is 25 + 8 = 33.
		assertEquals( Arrays.asList( "Asia/Tokyo=33.0" ), sums( ROWS, query, CITIES ) );
	}

	/**
	 * A filter on the aggregated sums keeping several cities keeps all of their rows.
	 */
	@Test
	public void aggregatedMeasureFilter( ) throws Exception
	{
		ICubeQueryDefinition query = query( );
		// The sums 36, 37, 40 and 33 pass. Lima's 12 and Quito's 3 do not.
		query.addFilter( filter( "data[\"total\"]", IConditionalExpression.OP_GT, "30" ) );
		assertEquals( Arrays.asList( "Asia/Delhi=40.0", "Asia/Tokyo=33.0", "Europe/Oslo=36.0", "Europe/Rome=37.0" ),
				sums( ROWS, query, CITIES ) );
	}

	/**
	 * A filter on the amount of each row, summed per year: the second Oslo 2016 row follows a row
	 * with the same keys that the filter drops.
	 */
	@Test
	public void rowMeasureFilter( ) throws Exception
	{
		ICubeQueryDefinition query = query( );
		query.addFilter( filter( "measure[\"amount\"]", IConditionalExpression.OP_LT, "15" ) );
		// Amounts under 15: 2015 gets 10 + 7 + 8 = 25 and 2016 gets 6 + 12 + 3 = 21. The 6 counts
		// even though the Oslo 20 just before it is dropped.
		assertEquals( Arrays.asList( "2015=25.0", "2016=21.0" ),
				sums( ROWS, query, new DimLevel[]{ new DimLevel( "time", "year" ) } ) );

		// the filter reads the attribute of a level by its name
		query = query( );
		query.addFilter( new CubeFilterDefinition( new ScriptExpression( "measure[\"amount\"] < 15 && dimension[\"customer\"][\"city\"][\"region\"] == \"Europe\"" ) ) );
		// Europe's rows under 15: 2015 gets 10 + 7 = 17, and 2016 only the 6.
		assertEquals( Arrays.asList( "2015=17.0", "2016=6.0" ),
				sums( ROWS, query, new DimLevel[]{ new DimLevel( "time", "year" ) } ) );
	}

	/**
	 * Two cities of the same name in two regions, one row after the other, are two members.
	 */
	@Test
	public void sameMemberNameUnderTwoParents( ) throws Exception
	{
		Object[][] rows = { { "Europe", "Paris", 2016, 1.0 }, { "America", "Paris", 2016, 2.0 } };
		ICubeQueryDefinition query = query( );
		query.addFilter( filter( "dimension[\"customer\"][\"region\"]", IConditionalExpression.OP_EQ, "\"America\"" ) );
		// Only the America row's 2.0 is summed.
		assertEquals( Arrays.asList( "America/Paris=2.0" ), sums( rows, query, CITIES ) );
	}

	/**
	 * The rows as a tabular cursor, of columns with no dictionary behind them.
	 */
	private static class Rows implements ITabularCursor
	{
		private Object[][] rows;
		/**
		 * -1 is before the first row. getValue reads the row made current by the last next, so it
		 * holds only after next returned true.
		 */
		private int current = -1;
		private IColumnMeta[] columns = new IColumnMeta[COLUMNS.length];

		Rows( Object[][] rows )
		{
			this.rows = rows;
			for ( int i = 0; i < COLUMNS.length; i++ )
				columns[i] = new ColumnMeta( null, COLUMNS[i], TYPES[i], i, IColumnMeta.ColumnDecorator.NONE );
		}

		public IColumnMeta[] getColumnMeta( )
		{
			return columns;
		}

		public Object getValue( int position )
		{
			return rows[current][position];
		}

		public boolean next( )
		{
			// Past the end, current keeps rising on each call. Only reset brings it back before
			// the first row.
			return ++current < rows.length;
		}

		public void reset( )
		{
			current = -1;
		}

		public void close( )
		{
		}

		public Object getAggregationValue( String aggrName )
		{
			throw new UnsupportedOperationException( );
		}

		public int getStartingGroupLevel( )
		{
			return 0;
		}

		public int getEndingGroupLevel( )
		{
			return 0;
		}

		public ILinkedDataModelCursor getSubqueryCursor( String name )
		{
			throw new UnsupportedOperationException( );
		}
	}
}
