package com.obvivio.birt.data.linkeddatamodel.service.tabular.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obvivio.birt.data.api.Security;
import com.obvivio.birt.data.impl.datamart.DataMartStorage;
import com.obvivio.birt.data.impl.datamart.SecuredDataMartStorage;
import com.obvivio.birt.data.linkeddatamodel.example.LinkedDataSetQueryExample;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.birt.core.archive.compound.ArchiveFile;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.api.IResultIterator;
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
		storage = new SecuredDataMartStorage( new DataMartStorage( new ArchiveFile( file.getPath( ), "r" ) ), true );
		storage.getArchiveReader( );
	}

	@AfterClass
	public static void close( ) throws Exception
	{
		storage.close( );
		file.delete( );
	}

	private static List<String> groups( IResultIterator rows ) throws Exception
	{
		List<String> groups = new ArrayList<String>( );
		while ( rows.next( ) )
		{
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
		GroupDefinition byRegion = new GroupDefinition( "byRegion" );
		byRegion.setKeyColumn( "region" );
		query.addGroup( byRegion );
		SortDefinition sort = new SortDefinition( );
		sort.setExpression( "row[\"amount\"]" );
		sort.setSortDirection( ISortDefinition.SORT_DESC );
		query.addSort( sort );
		// the orders of each region
		SubqueryDefinition orders = new SubqueryDefinition( "orders", query );
		orders.addBinding( new Binding( "amount", new ScriptExpression( "dataSetRow[\"amount\"]" ) ) );
		byRegion.addSubquery( orders );

		IResultIterator rows = LinkedDataSetQueryExample.execute( storage, new Security( "all,east,finance" ), query );
		assertTrue( rows.isBeforeFirst( ) );
		rows.next( );
		assertFalse( rows.isBeforeFirst( ) );
		// East first, its largest order first
		assertEquals( "East 70 140.0", rows.getValue( "region" ) + " " + rows.getValue( "amount" ) + " " + rows.getValue( "doubled" ) );

		assertTrue( rows.findGroup( new Object[]{ "North" } ) );
		assertEquals( "North 80", rows.getValue( "region" ) + " " + rows.getValue( "amount" ) );
		assertEquals( 2, rows.getRowIndex( ) );
		IResultIterator northOrders = rows.getSecondaryIterator( "orders", null );
		List<Object> amounts = new ArrayList<Object>( );
		while ( northOrders.next( ) )
			amounts.add( northOrders.getValue( "amount" ) );
		assertEquals( "[80, 60, 40, 20, 0]", amounts.toString( ) );
		rows.close( );
	}

	@Test
	public void groupsOverTwoLevels( ) throws Exception
	{
		QueryDefinition query = new QueryDefinition( );
		query.setDataSetName( "sales" );
		query.addBinding( new Binding( "region", new ScriptExpression( "dataSetRow[\"region\"]" ) ) );
		query.addBinding( new Binding( "customer", new ScriptExpression( "dataSetRow[\"customer\"]" ) ) );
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
		query.setIsSummaryQuery( true );

		IResultIterator rows = LinkedDataSetQueryExample.execute( storage, new Security( "all,east,finance" ), query );
		List<String> lines = new ArrayList<String>( );
		while ( rows.next( ) )
			lines.add( rows.getStartingGroupLevel( ) + " " + rows.getValue( "region" ) + " " + rows.getValue( "byRegionTotal" ) + " "
					+ rows.getValue( "customer" ) + " " + rows.getValue( "byCustomerTotal" ) + " " + rows.getEndingGroupLevel( ) );
		rows.close( );
		// a summary row per customer, with the group levels that start and end there
		assertEquals( "[0 East 100.0 c3 100.0 1, 1 North 200.0 c0 120.0 2, 2 North 200.0 c2 80.0 1, 1 South 150.0 c1 150.0 0]",
				lines.toString( ) );
	}

	@Test
	public void filtersOnAListAndOnAScript( ) throws Exception
	{
		QueryDefinition query = new QueryDefinition( );
		query.setDataSetName( "sales" );
		query.addBinding( new Binding( "customer", new ScriptExpression( "dataSetRow[\"customer\"]" ) ) );
		query.addBinding( new Binding( "amount", new ScriptExpression( "dataSetRow[\"amount\"]" ) ) );
		query.addFilter( new FilterDefinition( new ConditionalExpression( "row[\"customer\"]",
				IConditionalExpression.OP_IN,
				Arrays.asList( "'c1'", "'c3'" ) ) ) );
		query.addFilter( new FilterDefinition( new ScriptExpression( "row[\"amount\"] < 70" ) ) );
		IResultIterator rows = LinkedDataSetQueryExample.execute( storage, new Security( "all,east,finance" ), query );
		List<String> lines = new ArrayList<String>( );
		while ( rows.next( ) )
			lines.add( rows.getValue( "customer" ) + " " + rows.getValue( "amount" ) );
		rows.close( );
		assertEquals( "[c1 10, c1 50, c3 30]", lines.toString( ) );
	}
}
