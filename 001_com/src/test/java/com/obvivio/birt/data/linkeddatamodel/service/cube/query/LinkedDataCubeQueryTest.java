/*
 * Runs the example's sales cube queries through the data engine and checks what comes back: the
 * grid of cell and region sums, the flattened fact table, script access to the current row,
 * filters, sorts, computed bindings, sub-cubes, level access and a generation-then-presentation
 * round trip. Most tests build a query, run it with the run and direct helpers of SalesCubeMart,
 * and compare the cursor against an expected string from grid. With "all,geo" as the third run
 * argument, the edges are present. With "all" alone, the edges are empty, as
 * levelTheUserMayNotSeeGivesNoEdges shows.
 */
package com.obvivio.birt.data.linkeddatamodel.service.cube.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvivio.birt.data.api.service.navigate.ITableNavigator;
import com.obvivio.birt.data.linkeddatamodel.example.LinkedDataCubeQueryExample;
import com.obvivio.birt.data.linkeddatamodel.example.VirtualCubeExample;
import com.obvivio.birt.data.linkeddatamodel.service.cube.script.JSDimensionColumn;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;

import javax.olap.cursor.DimensionCursor;
import javax.olap.cursor.EdgeCursor;

import org.eclipse.birt.core.archive.FileArchiveReader;
import org.eclipse.birt.core.archive.FileArchiveWriter;
import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.api.ISortDefinition;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.ConditionalExpression;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.olap.api.ICubeCursor;
import org.eclipse.birt.data.engine.olap.api.ICubeQueryResults;
import org.eclipse.birt.data.engine.olap.api.query.CubeFilterDefinition;
import org.eclipse.birt.data.engine.olap.api.query.CubeSortDefinition;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.eclipse.birt.data.engine.olap.api.query.IEdgeDefinition;
import org.eclipse.birt.data.engine.olap.api.query.IHierarchyDefinition;
import org.eclipse.birt.data.engine.olap.impl.query.CubeQueryDefinition;
import org.eclipse.birt.data.engine.olap.impl.query.CubeQueryDefinitionIOUtil;
import org.eclipse.birt.data.engine.olap.impl.query.SubCubeQueryDefinition;
import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;

/**
 * A cube query over the linked data set of the example (orders linked to customers), prepared and
 * run by BIRT's data engine: region and customer on the rows, year on the columns.
 */
public class LinkedDataCubeQueryTest extends SalesCubeMart
{
	/**
	 * Each line is one row of the row edge: region, customer, each year's total, then the region's
	 * total over all its rows. For example, North is 40 + 80 + 20 + 60 = 200, so both North lines
	 * end in 200.0.
	 */
	private static final String GRID = "East c3 2015:30.0 2016:70.0 | 100.0\n"
			+ "North c0 2015:40.0 2016:80.0 | 200.0\n"
			+ "North c2 2015:20.0 2016:60.0 | 200.0\n"
			+ "South c1 2015:10.0 2016:140.0 | 150.0\n";

	/**
	 * Walks the row edge and, for each row, the whole column edge, reading bindings at the
	 * crossing. The result has the same shape as GRID.
	 */
	private static String grid( ICubeCursor cursor ) throws Exception
	{
		// Edge 0 is the column edge (years) and edge 1 is the row edge (region, customer), as long
		// as the query has both edges.
		List<?> edges = cursor.getOrdinateEdge( );
		EdgeCursor columns = (EdgeCursor) edges.get( 0 );
		EdgeCursor rows = (EdgeCursor) edges.get( 1 );
		StringBuilder grid = new StringBuilder( );
		// Rewinding first lets the same cursor be rendered more than once.
		rows.beforeFirst( );
		while ( rows.next( ) )
		{
			grid.append( cursor.getObject( "region" ) ).append( ' ' ).append( cursor.getObject( "customer" ) );
			// The column edge must be rewound for every row, or only the first row would get
			// cells.
			columns.beforeFirst( );
			while ( columns.next( ) )
				grid.append( ' ' ).append( cursor.getObject( "year" ) ).append( ':' ).append( cursor.getObject( "total" ) );
			grid.append( " | " ).append( cursor.getObject( "regionTotal" ) ).append( '\n' );
		}
		return grid.toString( );
	}

	@Test
	public void cubeQueryGivesTheGridOfSums( ) throws Exception
	{
		ICubeQueryResults results = run( direct( ), LinkedDataCubeQueryExample.createQuery( ), "all,geo" );
		assertTrue( results instanceof LinkedDataSetMDQueryResults );
		ICubeCursor cursor = results.getCubeCursor( );
		assertEquals( GRID, grid( cursor ) );

		// a script reads the member of a level of the current row through dataSetRow
		( (EdgeCursor) cursor.getOrdinateEdge( ).get( 1 ) ).setPosition( 3 );
		// Row position 3 is the fourth row, South c1. Rhino needs an entered Context on this
		// thread to evaluate. The exit in finally releases it even when the assertion fails.
		// Appending an empty string turns the JavaScript value into a string, so it can be
		// compared with "South".
		Context cx = Context.enter( );
		try
		{
			assertEquals( "South", cx.evaluateString( ( (LinkedDataSetMDCursor) cursor ).getScope( ),
					"dataSetRow['region'] + ''", "test", 1, null ) );
		}
		finally
		{
			Context.exit( );
		}

		// The fact table has one row per customer and year, so 4 customers times 2 years gives 8
		// rows.
		ITableNavigator facts = ( (LinkedDataSetMDQueryResults) results ).getFactTable( );
		assertEquals( "[region, customer, year, amount]", columns( facts ) );
		int count = 0;
		while ( facts.next( ) )
			count++;
		assertEquals( 8, count );
		// After next has run past the end, last moves back onto the final row.
		assertTrue( facts.last( ) );
		assertEquals( "South c1 2016 140.0", facts.getValue( "region" ) + " " + facts.getValue( "customer" ) + " "
				+ facts.getValue( "year" ) + " " + facts.getValue( "amount" ) );
	}

	/**
	 * The cells are flattened also when the cursor was not asked for before.
	 */
	@Test
	public void factTableBeforeTheCursor( ) throws Exception
	{
		// getFactTable is called on fresh results, with no getCubeCursor call before it.
		ITableNavigator facts = ( (LinkedDataSetMDQueryResults) run( direct( ), LinkedDataCubeQueryExample.createQuery( ), "all,geo" ) ).getFactTable( );
		int count = 0;
		while ( facts.next( ) )
			count++;
		assertEquals( 8, count );
	}

	/**
	 * dataSetRow[level][attribute] reads the attribute column of the level, e.g. "date/MONTH", also
	 * when the level has only that attribute.
	 */
	@Test
	public void scriptReadsTheAttributeOfALevel( ) throws Exception
	{
		// The proxy answers any call whose first argument is "date/MONTH" with 3, and every other
		// call with null. The assertion therefore holds only if the column looks the attribute up
		// under the key level/attribute.
		DimensionCursor months = (DimensionCursor) Proxy.newProxyInstance( getClass( ).getClassLoader( ),
				new Class<?>[]{ DimensionCursor.class },
				( proxy, method, args ) -> "date/MONTH".equals( args[0] ) ? 3 : null );
		assertEquals( 3, new JSDimensionColumn( "date", "MONTH", months ).get( "MONTH", null ) );
	}

	private static String columns( ITableNavigator table ) throws Exception
	{
		StringBuilder names = new StringBuilder( "[" );
		// Column indexes are read from 0 up to the column count, and the names are joined in that
		// order.
		for ( int i = 0; i < table.getMeta( ).getColumnCount( ); i++ )
			names.append( i == 0 ? "" : ", " ).append( table.getMeta( ).getColumnName( i ) );
		return names.append( ']' ).toString( );
	}

	/**
	 * The year 2016 only and the 2 customers with the largest sums: the cells and the region
	 * totals are the sums of the rows the filters keep. A bottom-N filter on a sum per cell, on the
	 * same levels as "total", ranks the cells: the customer of the smallest. Filters on two levels
	 * of a dimension both apply.
	 */
	@Test
	public void filtersApplyToTheAggregates( ) throws Exception
	{
		// The example query keeps 2016 and the top 2 customers. Of the 2016 sums 70, 80, 60 and
		// 140, that leaves c1 (140) and c0 (80). Each region total is only the kept row's sum.
		assertEquals( "North c0 2016:80.0 | 80.0\n" + "South c1 2016:140.0 | 140.0\n",
				grid( run( direct( ), VirtualCubeExample.createQuery( ), "all,geo" ).getCubeCursor( ) ) );

		ICubeQueryDefinition query = LinkedDataCubeQueryExample.createQuery( );
		Binding cellTotal = new Binding( "cellTotal", new ScriptExpression( "measure[\"amount\"]" ) );
		cellTotal.setAggrFunction( "SUM" );
		cellTotal.addAggregateOn( "dimension[\"customer\"][\"region\"]" );
		cellTotal.addAggregateOn( "dimension[\"customer\"][\"customer\"]" );
		// Aggregating on year as well makes cellTotal one value per customer and year, not per
		// customer.
		cellTotal.addAggregateOn( "dimension[\"year\"][\"year\"]" );
		query.addBinding( cellTotal );
		CubeFilterDefinition bottom = new CubeFilterDefinition( new ConditionalExpression( "data[\"cellTotal\"]",
				IConditionalExpression.OP_BOTTOM_N,
				"1" ) );
		// Level 1 of the row edge's first hierarchy is customer, so the ranking picks a customer.
		// The smallest cell is c1 2015:10.0. All of c1's cells stay, with South's total of 10 +
		// 140 = 150.
		bottom.setTargetLevel( query.getEdge( ICubeQueryDefinition.ROW_EDGE ).getDimensions( ).get( 0 ).getHierarchy( ).get( 0 ).getLevels( ).get( 1 ) );
		query.addFilter( bottom );
		assertEquals( "South c1 2015:10.0 2016:140.0 | 150.0\n", grid( run( direct( ), query, "all,geo" ).getCubeCursor( ) ) );

		// filters on two levels both apply: of the 2 regions with the largest sums, the customers
		// among the 2 with the smallest
		query = LinkedDataCubeQueryExample.createQuery( );
		query.addBinding( customerTotal( ) );
		CubeFilterDefinition topRegions = new CubeFilterDefinition( new ConditionalExpression( "data[\"regionTotal\"]",
				IConditionalExpression.OP_TOP_N,
				"2" ) );
		// Region totals are East 100, North 200 and South 150, so top 2 keeps North and South.
		topRegions.setTargetLevel( query.getEdge( ICubeQueryDefinition.ROW_EDGE ).getDimensions( ).get( 0 ).getHierarchy( ).get( 0 ).getLevels( ).get( 0 ) );
		query.addFilter( topRegions );
		CubeFilterDefinition bottomCustomers = new CubeFilterDefinition( new ConditionalExpression( "data[\"customerTotal\"]",
				IConditionalExpression.OP_BOTTOM_N,
				"2" ) );
		// Customer totals are c0 120, c1 150, c2 80 and c3 100, so bottom 2 keeps c2 and c3. Only
		// c2 is in both results. North's total is then just c2's 80.
		bottomCustomers.setTargetLevel( query.getEdge( ICubeQueryDefinition.ROW_EDGE ).getDimensions( ).get( 0 ).getHierarchy( ).get( 0 ).getLevels( ).get( 1 ) );
		query.addFilter( bottomCustomers );
		assertEquals( "North c2 2015:20.0 2016:60.0 | 80.0\n", grid( run( direct( ), query, "all,geo" ).getCubeCursor( ) ) );
	}

	/**
	 * Sums amount per customer over all years, because it aggregates on region and customer only.
	 */
	private static Binding customerTotal( ) throws Exception
	{
		Binding customerTotal = new Binding( "customerTotal", new ScriptExpression( "measure[\"amount\"]" ) );
		customerTotal.setAggrFunction( "SUM" );
		customerTotal.addAggregateOn( "dimension[\"customer\"][\"region\"]" );
		customerTotal.addAggregateOn( "dimension[\"customer\"][\"customer\"]" );
		return customerTotal;
	}

	/**
	 * A filter on a level that is on no edge: the year 2016 only, with the years off the columns.
	 */
	@Test
	public void filterOnALevelOffTheEdges( ) throws Exception
	{
		CubeQueryDefinition query = new CubeQueryDefinition( "sales" );
		IHierarchyDefinition customer = query.createEdge( ICubeQueryDefinition.ROW_EDGE )
				.createDimension( "customer" )
				.createHierarchy( "customer" );
		customer.createLevel( "region" );
		customer.createLevel( "customer" );
		query.createMeasure( "amount" ).setAggrFunction( "SUM" );
		// With no aggregateOn, customer reads the member of the current row, and total takes the
		// measure's own SUM.
		query.addBinding( new Binding( "customer", new ScriptExpression( "dimension[\"customer\"][\"customer\"]" ) ) );
		query.addBinding( new Binding( "total", new ScriptExpression( "measure[\"amount\"]" ) ) );
		query.addFilter( new CubeFilterDefinition( new ConditionalExpression( "dimension[\"year\"][\"year\"]",
				IConditionalExpression.OP_EQ,
				"2016" ) ) );
		ICubeCursor cursor = run( direct( ), query, "all,geo" ).getCubeCursor( );
		// The query has a row edge only, so edge 0 is the rows here. The expected values are the
		// 2016 column of GRID.
		EdgeCursor rows = (EdgeCursor) cursor.getOrdinateEdge( ).get( 0 );
		String sums = "";
		while ( rows.next( ) )
			sums += cursor.getObject( "customer" ) + ":" + cursor.getObject( "total" ) + " ";
		assertEquals( "c3:70.0 c0:80.0 c2:60.0 c1:140.0 ", sums );
	}

	/**
	 * The years in descending order, the customers of a region by their sums, ascending.
	 */
	@Test
	public void sortsOrderTheMembersOfTheEdges( ) throws Exception
	{
		ICubeQueryDefinition query = LinkedDataCubeQueryExample.createQuery( );
		// customerTotal gives the row sort a per-customer value. Within North, c2 (80) comes
		// before c0 (120), while the regions keep their order.
		query.addBinding( customerTotal( ) );
		query.addSort( sort( "dimension[\"year\"][\"year\"]", query.getEdge( ICubeQueryDefinition.COLUMN_EDGE ), 0, ISortDefinition.SORT_DESC ) );
		query.addSort( sort( "data[\"customerTotal\"]", query.getEdge( ICubeQueryDefinition.ROW_EDGE ), 1, ISortDefinition.SORT_ASC ) );
		assertEquals( "East c3 2016:70.0 2015:30.0 | 100.0\n"
				+ "North c2 2016:60.0 2015:20.0 | 200.0\n"
				+ "North c0 2016:80.0 2015:40.0 | 200.0\n"
				+ "South c1 2016:140.0 2015:10.0 | 150.0\n",
				grid( run( direct( ), query, "all,geo" ).getCubeCursor( ) ) );
	}

	/**
	 * A binding over other bindings is computed at each cell: the share of a cell in its region,
	 * with the customer's member.
	 */
	@Test
	public void formulaBindingsAreComputedPerCell( ) throws Exception
	{
		ICubeQueryDefinition query = LinkedDataCubeQueryExample.createQuery( );
		query.addBinding( new Binding( "share", new ScriptExpression( "data[\"customer\"] + ': ' + data[\"total\"] * 100 / data[\"regionTotal\"]" ) ) );
		// Column position 1 is 2016 and row position 1 is North c0. The share is 80 * 100 / 200 =
		// 40, and JavaScript prints that number as 40, giving "c0: 40".
		ICubeCursor cursor = run( direct( ), query, "all,geo" ).getCubeCursor( );
		( (EdgeCursor) cursor.getOrdinateEdge( ).get( 0 ) ).setPosition( 1 );
		( (EdgeCursor) cursor.getOrdinateEdge( ).get( 1 ) ).setPosition( 1 );
		assertEquals( "c0: 40", cursor.getObject( "share" ) );
	}

	private static CubeSortDefinition sort( String expression, IEdgeDefinition edge, int level, int direction )
	{
		CubeSortDefinition sort = new CubeSortDefinition( );
		sort.setExpression( expression );
		sort.setSortDirection( direction );
		// The target level is taken from the first hierarchy of the edge's first dimension,
		// indexed from 0.
		sort.setTargetLevel( edge.getDimensions( ).get( 0 ).getHierarchy( ).get( 0 ).getLevels( ).get( level ) );
		return sort;
	}

	@Test
	public void subCubeKeepsToTheRegionOfTheParentRow( ) throws Exception
	{
		ICubeQueryResults results = run( direct( ), LinkedDataCubeQueryExample.createQuery( ), "all,geo" );
		ICubeCursor cursor = results.getCubeCursor( );
		( (EdgeCursor) cursor.getOrdinateEdge( ).get( 1 ) ).setPosition( 2 );
		// The parent row is at position 2, North c2. The sub-cube starts at customer/region and so
		// holds only the North rows. Its own cursor moves without changing the parent's position.
		ICubeCursor sub = new LinkedSubCubeQueryResults( new SubCubeQueryDefinition( "sub", null, "customer/region" ),
				results, new NativeObject( ), new ScriptContext( ) ).getCubeCursor( );
		assertEquals( "North c0 2015:40.0 2016:80.0 | 200.0\n" + "North c2 2015:20.0 2016:60.0 | 200.0\n", grid( sub ) );
		// the parent cursor is where it was
		assertEquals( "c2", cursor.getObject( "customer" ) );
	}

	@Test
	public void levelTheUserMayNotSeeGivesNoEdges( ) throws Exception
	{
		ICubeQueryResults results = run( direct( ), LinkedDataCubeQueryExample.createQuery( ), "all" );
		assertTrue( results.getCubeCursor( ).getOrdinateEdge( ).isEmpty( ) );
	}

	@Test
	public void generationThenPresentation( ) throws Exception
	{
		// A temporary report document holds the results written in generation mode so that
		// presentation mode can read them back.
		File document = File.createTempFile( "cube", ".rptdocument" );
		FileArchiveWriter writer = new FileArchiveWriter( document.getPath( ) );
		ICubeQueryDefinition query = LinkedDataCubeQueryExample.createQuery( );
		ICubeQueryResults generated = run( DataEngineContext.newInstance( DataEngineContext.MODE_GENERATION,
				new ScriptContext( ), null, writer, null ), query, "all,geo" );
		assertEquals( GRID, grid( generated.getCubeCursor( ) ) );
		// The results ID is the key under which the query and its results are stored, and it must
		// be taken before closing.
		String id = generated.getID( );
		generated.close( );
		// The writer is finished before a reader opens the same file.
		writer.finish( );

		FileArchiveReader reader = new FileArchiveReader( document.getPath( ) );
		DataEngineContext presentation = DataEngineContext.newInstance( DataEngineContext.MODE_PRESENTATION,
				new ScriptContext( ), reader, null, null );
		// Loading by ID reads back the stored query definition, whose name is the cube's name.
		assertEquals( "sales", CubeQueryDefinitionIOUtil.load( id, presentation ).getName( ) );
		ICubeQueryDefinition again = LinkedDataCubeQueryExample.createQuery( );
		// Giving a fresh copy of the query the stored ID makes the presentation run use those
		// results, which must give the same grid.
		again.setQueryResultsID( id );
		assertEquals( GRID, grid( run( presentation, again, "all,geo" ).getCubeCursor( ) ) );
		reader.close( );
		document.delete( );
	}
}
