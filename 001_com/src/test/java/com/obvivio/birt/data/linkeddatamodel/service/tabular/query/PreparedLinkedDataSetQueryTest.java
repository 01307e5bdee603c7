/*
 * Tests queries over the linked "sales" data set, run through BIRT's data engine against a data
 * mart that the example program writes to a temporary report document. The class-level setup
 * writes and opens the mart once, every test shares it, and teardown closes the storage and
 * deletes the file. Each test builds a QueryDefinition of bindings, groups, sorts, filters or
 * subqueries. It runs the query with a Security built from an ACL string, walks the
 * IResultIterator and compares the rows, formatted as strings, with the expected ones. The ACL
 * "all,finance" hides the region East, "all,east,finance" shows every row, and "all" hides the
 * column amount.
 */
package com.obvivio.birt.data.linkeddatamodel.service.tabular.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obvivio.birt.data.api.Security;
import com.obvivio.birt.data.impl.datamart.SecuredDataMartStorage;
import com.obvivio.birt.data.linkeddatamodel.example.LinkedDataSetQueryExample;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.LinkedDataSetDesign;
import com.obvivio.birt.data.linkeddatamodel.service.util.LinkedDataSetExprUtil;
import com.obvivio.birt.data.linkeddatamodel.service.util.MultiLevelsExpression;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.data.engine.api.DataEngine;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.api.IGroupDefinition;
import org.eclipse.birt.data.engine.api.IResultIterator;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.api.ISortDefinition;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.ConditionalExpression;
import org.eclipse.birt.data.engine.api.querydefn.FilterDefinition;
import org.eclipse.birt.data.engine.api.querydefn.GroupDefinition;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.api.querydefn.SortDefinition;
import org.eclipse.birt.data.engine.api.querydefn.SubqueryDefinition;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Queries over a linked data set run by BIRT's data engine.
 */
public class PreparedLinkedDataSetQueryTest
{
	private static File file;
	private static SecuredDataMartStorage storage;

	@BeforeClass
	public static void generate( ) throws Exception
	{
		file = File.createTempFile( "sales", ".rptdocument" );
		LinkedDataSetQueryExample.main( new String[]{ file.getPath( ) } );
		storage = LinkedDataSetQueryExample.open( file );
	}

	@AfterClass
	public static void close( ) throws Exception
	{
		storage.close( );
		file.delete( );
	}

	/**
	 * Keeps one line per first-level group: a starting group level of 0 marks the first row of the
	 * whole result and 1 the start of a new outer group, so deeper or non-starting rows are
	 * skipped. The iterator is closed once it is exhausted.
	 */
	private static List<String> groups( IResultIterator rows ) throws Exception
	{
		List<String> groups = new ArrayList<String>( );
		while ( rows.next( ) )
		{
			// Rows starting only an inner group, or none, have a starting level above 1 and add
			// nothing.
			if ( rows.getStartingGroupLevel( ) <= 1 )
				groups.add( rows.getValue( "region" ) + " " + rows.getValue( "total" ) + " " + rows.getValue( "count" ) );
		}
		rows.close( );
		return groups;
	}

	@Test
	public void groupsOrdersByTheRegionOfTheirCustomersAsTheUserMaySee( ) throws Exception
	{
		assertEquals( "[South 140.0 2, North 200.0 4, East 100.0 2]",
				groups( LinkedDataSetQueryExample.query( storage, new Security( "all,east,finance" ) ) ).toString( ) );
		// the customers of East hidden by the row ACL
		assertEquals( "[South 140.0 2, North 200.0 4]",
				groups( LinkedDataSetQueryExample.query( storage, new Security( "all,finance" ) ) ).toString( ) );
		// the column amount hidden: no rows
		assertEquals( "[]", groups( LinkedDataSetQueryExample.query( storage, new Security( "all" ) ) ).toString( ) );
	}

	@Test
	public void computedColumnsSortsGroupSearchAndSubqueries( ) throws Exception
	{
		QueryDefinition query = new QueryDefinition( );
		query.setDataSetName( "sales" );
		query.addBinding( new Binding( "region", new ScriptExpression( "dataSetRow[\"region\"]" ) ) );
		query.addBinding( new Binding( "amount", new ScriptExpression( "dataSetRow[\"amount\"]" ) ) );
		query.addBinding( new Binding( "doubled", new ScriptExpression( "dataSetRow[\"amount\"] * 2" ) ) );
		// The helper adds the region group to the query and returns it, so the subquery below can
		// be attached to that group.
		GroupDefinition byRegion = LinkedDataSetQueryExample.groupByRegion( query );
		SortDefinition sort = new SortDefinition( );
		sort.setExpression( "row[\"amount\"]" );
		sort.setSortDirection( ISortDefinition.SORT_DESC );
		query.addSort( sort );
		// the orders of each region, with their share of the region's total (outer query's row)
		SubqueryDefinition orders = new SubqueryDefinition( "orders", query );
		orders.addBinding( new Binding( "amount", new ScriptExpression( "dataSetRow[\"amount\"]" ) ) );
		// row._outer reads the outer query's current row, so North's 80 gives 80 * 100 / 200 =
		// 40.0.
		orders.addBinding( new Binding( "share", new ScriptExpression( "dataSetRow[\"amount\"] * 100 / row._outer[\"total\"]" ) ) );
		byRegion.addSubquery( orders );

		// A fresh iterator sits before the first row until next is called.
		IResultIterator rows = LinkedDataSetQueryExample.execute( storage, new Security( "all,east,finance" ), query );
		assertTrue( rows.isBeforeFirst( ) );
		rows.next( );
		assertFalse( rows.isBeforeFirst( ) );
		// East first, its largest order first
		assertEquals( "East 70 140.0", rows.getValue( "region" ) + " " + rows.getValue( "amount" ) + " " + rows.getValue( "doubled" ) );

		// findGroup moves to the first row of the group whose key is North. East's two rows take
		// indexes 0 and 1, so North starts at index 2.
		assertTrue( rows.findGroup( new Object[]{ "North" } ) );
		assertEquals( "North 80", rows.getValue( "region" ) + " " + rows.getValue( "amount" ) );
		assertEquals( 2, rows.getRowIndex( ) );
		// The secondary iterator runs the subquery "orders" over the rows of the current North
		// group.
		IResultIterator northOrders = rows.getSecondaryIterator( "orders", null );
		List<Object> amounts = new ArrayList<Object>( );
		while ( northOrders.next( ) )
			amounts.add( northOrders.getValue( "amount" ) + " " + northOrders.getValue( "share" ) );
		assertEquals( "[80 40.0, 60 30.0, 40 20.0, 20 10.0, 0 0.0]", amounts.toString( ) );
		rows.close( );
	}

	@Test
	public void groupsOverTwoLevels( ) throws Exception
	{
		QueryDefinition query = new QueryDefinition( );
		query.setDataSetName( "sales" );
		query.addBinding( new Binding( "region", new ScriptExpression( "dataSetRow[\"region\"]" ) ) );
		query.addBinding( new Binding( "customer", new ScriptExpression( "dataSetRow[\"customer\"]" ) ) );
		// One SUM binding per group level, each aggregated on the group of the same name, giving
		// byRegionTotal and byCustomerTotal.
		for ( String level : new String[]{ "byRegion", "byCustomer" } )
		{
			Binding total = new Binding( level + "Total", new ScriptExpression( "dataSetRow[\"amount\"]" ) );
			total.setAggrFunction( "SUM" );
			total.addAggregateOn( level );
			query.addBinding( total );
		}
		GroupDefinition byRegion = new GroupDefinition( "byRegion" );
		byRegion.setKeyColumn( "region" );
		query.addGroup( byRegion );
		GroupDefinition byCustomer = new GroupDefinition( "byCustomer" );
		byCustomer.setKeyColumn( "customer" );
		query.addGroup( byCustomer );
		// A summary query returns one row for each instance of the innermost group, here each
		// customer, and not each order.
		query.setIsSummaryQuery( true );

		IResultIterator rows = LinkedDataSetQueryExample.execute( storage, new Security( "all,east,finance" ), query );
		List<String> lines = new ArrayList<String>( );
		// The starting level is 0 on the first row, 1 where a region starts and 2 where only a
		// customer starts. The ending level is 1 where a region ends, 2 where only a customer ends
		// and 0 on the last row.
		while ( rows.next( ) )
			lines.add( rows.getStartingGroupLevel( ) + " " + rows.getValue( "region" ) + " " + rows.getValue( "byRegionTotal" ) + " "
					+ rows.getValue( "customer" ) + " " + rows.getValue( "byCustomerTotal" ) + " " + rows.getEndingGroupLevel( ) );
		rows.close( );
		// a summary row per customer, with the group levels that start and end there
		assertEquals( "[0 East 100.0 c3 100.0 1, 1 North 200.0 c0 120.0 2, 2 North 200.0 c2 80.0 1, 1 South 150.0 c1 150.0 0]",
				lines.toString( ) );
	}

	/**
	 * Lists the columns an expression reads, each with its levels joined by "/". The list is
	 * sorted so the assertions do not depend on the order in which they are extracted.
	 */
	private static List<String> levels( String expression )
	{
		List<String> levels = new ArrayList<String>( );
		for ( MultiLevelsExpression column : LinkedDataSetExprUtil.extractColumnAttribute( expression ) )
			levels.add( String.join( "/", column.levels ) );
		Collections.sort( levels );
		return levels;
	}

	@Test
	public void rowNumbersMethodCallsAndOperandsInExpressions( ) throws Exception
	{
		QueryDefinition query = new QueryDefinition( );
		query.setDataSetName( "sales" );
		query.addBinding( new Binding( "amount", new ScriptExpression( "dataSetRow[\"amount\"]" ) ) );
		// a binding reading the row number (row[0]) and one calling methods on a column's value
		query.addBinding( new Binding( "line", new ScriptExpression( "row[0]" ) ) );
		// Calls chained on a column's value: c0 becomes "C0!".
		query.addBinding( new Binding( "customer", new ScriptExpression( "dataSetRow[\"customer\"].toUpperCase( ).concat( '!' )" ) ) );
		SortDefinition sort = new SortDefinition( );
		sort.setExpression( "row[\"amount\"]" );
		query.addSort( sort );
		// Without East and sorted on amount ascending, the two smallest are c0's 0 and c1's 10.
		IResultIterator rows = LinkedDataSetQueryExample.execute( storage, new Security( "all,finance" ), query );
		List<String> lines = new ArrayList<String>( );
		// next is evaluated before the size check, so the iterator moves once more after the
		// second line before the loop stops.
		while ( rows.next( ) && lines.size( ) < 2 )
			lines.add( rows.getValue( "customer" ) + " " + rows.getValue( "amount" ) );
		rows.close( );
		assertEquals( "[C0! 0, C1! 10]", lines.toString( ) );

		// the columns read, with the date part as second level only where it is one
		assertEquals( "[amount, customer]", levels( "dataSetRow[\"amount\"] * 2 + dataSetRow[\"customer\"]" ).toString( ) );
		assertEquals( "[customer, day/Year]", levels( "dataSetRow[\"customer\"] + 'x' + dataSetRow[\"day\"][\"Year\"]" ).toString( ) );
		// a binding reading a column directly is a direct reference
		List<IBinding> bindings = Collections.<IBinding> singletonList( new Binding( "region", new ScriptExpression( "dataSetRow[\"region\"]" ) ) );
		// data["region"] names the binding "region", which reads the data set column directly, so
		// it counts as a direct reference.
		assertTrue( LinkedDataSetExprUtil.isDirectReference( new ScriptExpression( "data[\"region\"]" ), bindings ) );
	}

	@Test
	public void filtersOnAListAndOnAScript( ) throws Exception
	{
		QueryDefinition query = new QueryDefinition( );
		query.setDataSetName( "sales" );
		query.addBinding( new Binding( "customer", new ScriptExpression( "dataSetRow[\"customer\"]" ) ) );
		query.addBinding( new Binding( "amount", new ScriptExpression( "dataSetRow[\"amount\"]" ) ) );
		// The IN operands are script expressions, so the strings are quoted inside them.
		query.addFilter( new FilterDefinition( new ConditionalExpression( "row[\"customer\"]",
				IConditionalExpression.OP_IN,
				Arrays.asList( "'c1'", "'c3'" ) ) ) );
		// Both filters apply together: only c1 and c3 rows with an amount under 70 remain.
		query.addFilter( new FilterDefinition( new ScriptExpression( "row[\"amount\"] < 70" ) ) );
		IResultIterator rows = LinkedDataSetQueryExample.execute( storage, new Security( "all,east,finance" ), query );
		List<String> lines = new ArrayList<String>( );
		while ( rows.next( ) )
			lines.add( rows.getValue( "customer" ) + " " + rows.getValue( "amount" ) );
		rows.close( );
		assertEquals( "[c1 10, c1 50, c3 30]", lines.toString( ) );
	}

	/**
	 * Builds a summary query over the given group. count and total are aggregated on that group,
	 * while all is a SUM with no aggregateOn, computed over the whole result. The group's name has
	 * to be set before the call, since the aggregations refer to it.
	 */
	private static QueryDefinition byRegion( GroupDefinition group ) throws Exception
	{
		QueryDefinition query = new QueryDefinition( );
		query.setDataSetName( "sales" );
		query.addBinding( new Binding( "region", new ScriptExpression( "dataSetRow[\"region\"]" ) ) );
		query.addBinding( new Binding( "amount", new ScriptExpression( "dataSetRow[\"amount\"]" ) ) );
		Binding count = new Binding( "count" );
		count.setAggrFunction( "COUNT" );
		count.addAggregateOn( group.getName( ) );
		query.addBinding( count );
		Binding total = new Binding( "total", new ScriptExpression( "dataSetRow[\"amount\"]" ) );
		total.setAggrFunction( "SUM" );
		total.addAggregateOn( group.getName( ) );
		query.addBinding( total );
		Binding all = new Binding( "all", new ScriptExpression( "dataSetRow[\"amount\"]" ) );
		all.setAggrFunction( "SUM" );
		query.addBinding( all );
		query.addGroup( group );
		query.setIsSummaryQuery( true );
		return query;
	}

	/**
	 * Runs the query with every row visible and formats each summary row as region, count, total
	 * and all, separated by spaces.
	 */
	private static List<String> summary( QueryDefinition query ) throws Exception
	{
		IResultIterator rows = LinkedDataSetQueryExample.execute( storage, new Security( "all,east,finance" ), query );
		List<String> lines = new ArrayList<String>( );
		while ( rows.next( ) )
			lines.add( rows.getValue( "region" ) + " " + rows.getValue( "count" ) + " " + rows.getValue( "total" ) + " "
					+ rows.getValue( "all" ) );
		rows.close( );
		return lines;
	}

	@Test
	public void filtersSortsAndColumnsOnGroupsAndAggregations( ) throws Exception
	{
		// the two regions of the largest totals; the grand total is that of their orders
		GroupDefinition group = new GroupDefinition( "byRegion" );
		group.setKeyColumn( "region" );
		group.addFilter( new FilterDefinition( new ConditionalExpression( "row[\"total\"]",
				IConditionalExpression.OP_TOP_N,
				"2" ) ) );
		// TOP_N 2 on the group total keeps North 200 and South 150 and drops East 100. all comes
		// to 200 + 150 = 350, so it is computed after the group filter.
		assertEquals( "[North 5 200.0 350.0, South 3 150.0 350.0]", summary( byRegion( group ) ).toString( ) );

		// the query's filter on an aggregation keeps the rows of the regions under 160
		group = new GroupDefinition( "byRegion" );
		group.setKeyColumn( "region" );
		QueryDefinition query = byRegion( group );
		// A query filter on an aggregated binding removes whole groups: North's 200 fails the
		// test, and all becomes 100 + 150 = 250.
		query.addFilter( new FilterDefinition( new ConditionalExpression( "row[\"total\"]",
				IConditionalExpression.OP_LT,
				"160" ) ) );
		assertEquals( "[East 2 100.0 250.0, South 3 150.0 250.0]", summary( query ).toString( ) );

		// the regions sorted on their totals, largest first, and a running sum over them in place of
		// the grand total
		group = new GroupDefinition( "byRegion" );
		group.setKeyColumn( "region" );
		SortDefinition sort = new SortDefinition( );
		sort.setExpression( "row[\"total\"]" );
		sort.setSortDirection( ISortDefinition.SORT_DESC );
		group.addSort( sort );
		query = byRegion( group );
		( (Binding) query.getBindings( ).get( "all" ) ).setAggrFunction( "RUNNINGSUM" );
		assertEquals( "[North 5 200.0 200.0, South 3 150.0 350.0, East 2 100.0 450.0]", summary( query ).toString( ) );

		// the query's bottom 3 rows: the three smallest amounts
		group = new GroupDefinition( "byRegion" );
		group.setKeyColumn( "region" );
		query = byRegion( group );
		// BOTTOM_N 3 on amount keeps three order rows: two of North's, totalling 20, and one of
		// South's, 10. Groups left with no rows disappear, and all becomes 30.
		query.addFilter( new FilterDefinition( new ConditionalExpression( "row[\"amount\"]",
				IConditionalExpression.OP_BOTTOM_N,
				"3" ) ) );
		assertEquals( "[North 2 20.0 30.0, South 1 10.0 30.0]", summary( query ).toString( ) );

		// a column computed from aggregations: each region's share of the whole
		group = new GroupDefinition( "byRegion" );
		group.setKeyColumn( "region" );
		query = byRegion( group );
		// A binding computed from two aggregations: East gives Math.round( 100 * 100 / 450 ) = 22,
		// read back as 22.0.
		query.addBinding( new Binding( "share", new ScriptExpression( "Math.round( row[\"total\"] * 100 / row[\"all\"] )" ) ) );
		IResultIterator rows = LinkedDataSetQueryExample.execute( storage, new Security( "all,east,finance" ), query );
		List<String> shares = new ArrayList<String>( );
		while ( rows.next( ) )
			shares.add( rows.getValue( "region" ) + " " + rows.getValue( "share" ) );
		rows.close( );
		assertEquals( "[East 22.0, North 44.0, South 33.0]", shares.toString( ) );
	}

	@Test
	public void groupsOnNumericAndPrefixIntervals( ) throws Exception
	{
		// amounts 0, 10..30, 40..60 and 70..90: under the start, then intervals of 30 from 10
		GroupDefinition group = new GroupDefinition( "byAmount" );
		group.setKeyColumn( "amount" );
		group.setInterval( IGroupDefinition.NUMERIC_INTERVAL );
		// With a start of 10 and a range of 30, amount 0 falls below the start into a group of its
		// own. 10 to 30, 40 to 60 and 70 to 90 each form one group: 10 + 20 + 30 = 60, 40 + 50 +
		// 60 = 150, 70 + 80 + 90 = 240.
		group.setIntervalRange( 30 );
		group.setIntervalStart( 10 );
		List<String> counts = new ArrayList<String>( );
		for ( String line : summary( byRegion( group ) ) )
			counts.add( line.split( " " )[1] + " " + line.split( " " )[2] );
		assertEquals( "[1 0.0, 3 60.0, 3 150.0, 3 240.0]", counts.toString( ) );

		// the first letter of the customer, "c" for all
		group = new GroupDefinition( "byLetter" );
		// A key expression in place of a key column. The prefix interval with range 1 groups on
		// its first character.
		group.setKeyExpression( "dataSetRow[\"customer\"]" );
		group.setInterval( IGroupDefinition.STRING_PREFIX_INTERVAL );
		group.setIntervalRange( 1 );
		counts.clear( );
		for ( String line : summary( byRegion( group ) ) )
			counts.add( line.split( " " )[1] + " " + line.split( " " )[2] );
		assertEquals( "[10 450.0]", counts.toString( ) );
	}

	@Test
	public void distinctRowsOfOneDataSet( ) throws Exception
	{
		// the customers of the orders, read from the orders alone: the customers are not joined,
		// so their row ACL (East, c3, hidden) does not apply
		QueryDefinition query = new QueryDefinition( );
		query.setDataSetName( "sales" );
		query.addBinding( new Binding( "customer", new ScriptExpression( "dataSetRow[\"customer\"]" ) ) );
		// Distinct values keep one row per distinct value of the bindings, here the customer.
		query.setDistinctValue( true );
		IResultIterator rows = LinkedDataSetQueryExample.execute( storage, new Security( "all,finance" ), query );
		List<Object> customers = new ArrayList<Object>( );
		while ( rows.next( ) )
			customers.add( rows.getValue( "customer" ) );
		rows.close( );
		assertEquals( "[c0, c1, c2, c3]", customers.toString( ) );
	}

	@Test
	public void computedCategoriesAndTheRowLimit( ) throws Exception
	{
		// the category "net" computed from "amount"; 3 rows at most
		LinkedDataSetDesign design = LinkedDataSetQueryExample.createDesign( );
		// The category "net" is added to the design itself, so the data engine is built here by
		// hand rather than through the example's execute.
		design.setCategoryToComputedColumnMap( Collections.<String, IScriptExpression> singletonMap( "net",
				new ScriptExpression( "dataSetRow[\"amount\"] - 5" ) ) );
		QueryDefinition query = new QueryDefinition( );
		query.setDataSetName( "sales" );
		query.addBinding( new Binding( "net", new ScriptExpression( "dataSetRow[\"net\"]" ) ) );
		SortDefinition sort = new SortDefinition( );
		sort.setExpression( "row[\"net\"]" );
		sort.setSortDirection( ISortDefinition.SORT_DESC );
		query.addSort( sort );
		// setMaxRows caps the rows returned: the three largest nets are 90 - 5, 80 - 5 and 70 - 5.
		query.setMaxRows( 3 );
		DataEngine engine = DataEngine.newDataEngine( DataEngineContext.newInstance( DataEngineContext.DIRECT_PRESENTATION,
				new ScriptContext( ),
				null,
				null,
				null ) );
		engine.defineDataSet( design );
		// The application context carries the storage and the Security to the data set. execute
		// takes null because there are no outer results.
		IResultIterator rows = engine.prepare( query, LinkedDataSetQueryExample.appContext( storage, new Security( "all,finance" ) ) )
				.execute( null )
				.getResultIterator( );
		List<Object> nets = new ArrayList<Object>( );
		while ( rows.next( ) )
			nets.add( rows.getValue( "net" ) );
		rows.close( );
		assertEquals( "[85.0, 75.0, 65.0]", nets.toString( ) );
	}
}
