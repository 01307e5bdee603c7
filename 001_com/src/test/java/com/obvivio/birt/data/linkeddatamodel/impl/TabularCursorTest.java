/*
 * Generates a data mart with two script data sets, orders and customers, in a temporary report
 * document, then serves them as column stores to tabular queries that link each order's customer
 * to a customer's cid. The class fixtures register the mart with LinkedDataModelCacheServer, build
 * a stream manager per data set for the column loader, and keep the column metas region, amount
 * and customer that the queries share. The tests group orders by region with aggregations at two
 * levels, restrict rows with an index filter, and run a linked data set through the BIRT engine to
 * find a group by a date part. They also read summaries and subquery cursors, exceed a row limit
 * and stop a running query. The mart is deregistered and the reader closed after all tests.
 */
package com.obvivio.birt.data.linkeddatamodel.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvivio.birt.data.api.Security;
import com.obvivio.birt.data.impl.datamart.SecuredDataMartStorage;
import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryContext;
import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryExecutor;
import com.obvivio.birt.data.linkeddatamodel.api.query.AggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.GroupDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.GroupLocator;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta.ColumnDecorator;
import com.obvivio.birt.data.linkeddatamodel.api.query.IFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IGroupDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.TabularQuery;
import com.obvivio.birt.data.linkeddatamodel.api.server.AliasColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.AliasDataSetDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.ColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.DataSetDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasDataSetDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.ILinkDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.LinkDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.LinkedDataModel;
import com.obvivio.birt.data.linkeddatamodel.api.server.LinkedDataModelCacheServer;
import com.obvivio.birt.data.linkeddatamodel.example.LinkedDataSetQueryExample;
import com.obvivio.birt.data.linkeddatamodel.service.ColumnLoaderCreator;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.LinkedDataSetDesign;

import it.uniroma3.mat.extendedset.intset.ConciseSet;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.birt.core.archive.FileArchiveReader;
import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.core.framework.PlatformConfig;
import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.data.engine.api.DataEngine;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IResultIterator;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptDataSetDesign;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.impl.document.QueryResultInfo;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tabular queries over two data sets of a data mart, orders linked to their customers.
 */
public class TabularCursorTest
{
	/**
	 * Set once in generateDataMart and read by every test.
	 */
	private static File file;
	private static FileArchiveReader reader;
	private static ColumnStoreDataSet orders;
	private static ColumnStoreDataSet customers;
	private static Set<ILinkDefinition> links;
	private static IColumnMeta region;
	private static IColumnMeta amount;
	private static IColumnMeta customer;

	@BeforeClass
	public static void generateDataMart( ) throws Exception
	{
		Platform.startup( new PlatformConfig( ) );
		// Ten orders over four customers: c0 and c1 get three orders each, c2 and c3 two. With c0
		// and c2 in North, c1 in South and c3 in East, North has 5 orders totalling 200, South 3
		// totalling 150 and East 2 totalling 100.
		file = File.createTempFile( "ldm", ".rptdocument" );
		// order i: customer c(i % 4), amount i * 10, on the first of month i % 12 + 1 of 2016
		LinkedDataSetQueryExample.generate( file, dataSet( "orders", new String[]{ "id", "customer", "amount", "day" }, new int[]{
				DataType.INTEGER_TYPE, DataType.STRING_TYPE, DataType.INTEGER_TYPE, DataType.DATE_TYPE
		}, 10, "row.id = i; row.customer = 'c' + i % 4; row.amount = i * 10; row.day = new Date( 2016, i % 12, 1 );" ),
				dataSet( "customers", new String[]{ "cid", "region" }, new int[]{
						DataType.STRING_TYPE, DataType.STRING_TYPE
				}, 4, "row.cid = 'c' + i; row.region = ['North', 'South', 'North', 'East'][i];" ) );

		reader = new FileArchiveReader( file.getPath( ) );
		// Presentation mode over the written document, so the data set rows are read back from it.
		DataEngineContext presentation = DataEngineContext.newInstance( DataEngineContext.MODE_PRESENTATION, null, reader, null );
		Map<String, StreamManager> managers = new HashMap<String, StreamManager>( );
		// Each data set's rows are found under the stream path DataEngine/DataSets/ followed by
		// its name.
		for ( String name : new String[]{ "orders", "customers" } )
			managers.put( name, new StreamManager( presentation, new QueryResultInfo( "DataEngine/DataSets/" + name, null, 0 ) ) );
		ColumnLoaderCreator creator = new ColumnLoaderCreator( managers );
		// The column stores and the linked data set design below refer to the mart by this
		// registered name; close deregisters it.
		LinkedDataModelCacheServer.getInstance( ).register( "mart" );

		DataSetDefinition ordersDefinition = new DataSetDefinition( "orders", null );
		List<IColumnDefinition> orderColumns = Arrays.<IColumnDefinition> asList( new ColumnDefinition( "id", ordersDefinition, DataType.INTEGER_TYPE ),
				new ColumnDefinition( "customer", ordersDefinition, DataType.STRING_TYPE ),
				new ColumnDefinition( "amount", ordersDefinition, DataType.INTEGER_TYPE ),
				new ColumnDefinition( "day", ordersDefinition, DataType.DATE_TYPE ) );
		DataSetDefinition customersDefinition = new DataSetDefinition( "customers", null );
		List<IColumnDefinition> customerColumns = Arrays.<IColumnDefinition> asList( new ColumnDefinition( "cid", customersDefinition, DataType.STRING_TYPE ),
				new ColumnDefinition( "region", customersDefinition, DataType.STRING_TYPE ) );
		orders = new ColumnStoreDataSet( "orders", "mart", orderColumns, creator );
		customers = new ColumnStoreDataSet( "customers", "mart", customerColumns, creator );
		// The only link joins orders.customer, its column 1, to customers.cid, its column 0.
		links = Collections.<ILinkDefinition> singleton( new LinkDefinition(
				new AliasColumnDefinition( new AliasDataSetDefinition( "orders", ordersDefinition ), orderColumns.get( 1 ) ),
				new AliasColumnDefinition( new AliasDataSetDefinition( "customers", customersDefinition ), customerColumns.get( 0 ) ) ) );
		// Each meta names its data set, column, type and the column's position in that set: region
		// at 1, amount at 2, customer at 1.
		region = new ColumnMeta( customers, "region", DataType.STRING_TYPE, 1, ColumnDecorator.NONE );
		amount = new ColumnMeta( orders, "amount", DataType.INTEGER_TYPE, 2, ColumnDecorator.NONE );
		customer = new ColumnMeta( orders, "customer", DataType.STRING_TYPE, 1, ColumnDecorator.NONE );
	}

	private static ScriptDataSetDesign dataSet( String name, String[] columns, int[] types, int rows, String fetch )
	{
		ScriptDataSetDesign dataSet = LinkedDataSetQueryExample.createDataSet( name, columns, types, "i < " + rows, fetch );
		// Every row gets the row ACL 'all', so the group search test, which opens the mart with
		// Security "all", reads every order.
		dataSet.setRowACL( new ScriptExpression( "'all'" ) );
		return dataSet;
	}

	@AfterClass
	public static void close( ) throws Exception
	{
		// Deregistered first, then the reader is closed before its file is deleted.
		LinkedDataModelCacheServer.getInstance( ).deregister( "mart" );
		reader.close( );
		file.delete( );
	}

	private static TabularQuery groupedByRegion( boolean summary )
	{
		// total sums amount and count counts rows at level 1, the region group; all sums amount at
		// level 0, the whole result, so every group shows the same all value, 450 when no row is
		// filtered out.
		TabularQuery query = new TabularQuery( new ArrayList<IColumnMeta>( Arrays.asList( region, amount ) ), links, summary );
		query.addGroupColumn( Arrays.<IGroupDefinition> asList( new GroupDefinition( region ) ) );
		query.addAggregation( Arrays.<IAggregationDefinition> asList( new AggregationDefinition( "total", "SUM", amount, 1 ),
				new AggregationDefinition( "count", "COUNT", null, 1 ), new AggregationDefinition( "all", "SUM", amount, 0 ) ) );
		return query;
	}

	/**
	 * Each group's first row: region -> "total count all"; checks the group levels on the way.
	 */
	private static Map<Object, String> groups( ITabularCursor cursor ) throws Exception
	{
		// LinkedHashMap keeps the groups in cursor order, so toString shows the order in which
		// groups arrive.
		Map<Object, String> groups = new LinkedHashMap<Object, String>( );
		boolean first = true;
		while ( cursor.next( ) )
		{
			// A row starting a group at level 0 or 1 is the first row of a region; the very first
			// row starts at level 0 and each later region at 1, while the other rows start at a
			// higher level and are skipped.
			if ( cursor.getStartingGroupLevel( ) <= 1 )
			{
				assertEquals( first ? 0 : 1, cursor.getStartingGroupLevel( ) );
				groups.put( cursor.getValue( 0 ), cursor.getAggregationValue( "total" ) + " "
						+ cursor.getAggregationValue( "count" ) + " " + cursor.getAggregationValue( "all" ) );
			}
			first = false;
		}
		return groups;
	}

	@Test
	public void groupsOrdersByTheRegionOfTheirCustomer( ) throws Exception
	{
		// With no filter: East 30 + 70 = 100 over 2 orders, North 200 over 5, South 150 over 3,
		// and all is 450 in each group.
		ITabularCursor cursor = LinkedDataModelQueryExecutor.executeFlatQuery( groupedByRegion( false ) );
		assertEquals( "{East=100.0 2 450.0, North=200.0 5 450.0, South=150.0 3 450.0}", groups( cursor ).toString( ) );

		// only the orders the ACL lets through: not those of c3
		ConciseSet rows = new ConciseSet( );
		// Collects the row numbers of orders whose customer is not c3, reading each row's code for
		// the customer column and turning it back into its value.
		int position = orders.getColumnPosition( "customer" );
		for ( int row = 0; row < orders.getRowCount( ); row++ )
		{
			if ( !"c3".equals( orders.getColumnValue( position, orders.getCodes( position )[row] ) ) )
				rows.add( row );
		}
		TabularQuery restricted = groupedByRegion( false );
		// IN_INDEX takes the row set itself as its one argument; dropping c3's orders 3 and 7
		// removes East and lowers all to 450 - 100 = 350.
		restricted.addFilters( Arrays.<IFilterDefinition> asList( new SelectorFilterDefinition( customer,
				IFilterDefinition.FilterFunction.IN_INDEX, new Object[]{ rows } ) ) );
		assertEquals( "{North=200.0 5 350.0, South=150.0 3 350.0}",
				groups( LinkedDataModelQueryExecutor.executeFlatQuery( restricted ) ).toString( ) );
	}

	@Test
	public void groupSearchOnADatePartThroughTheScriptRow( ) throws Exception
	{
		// the linked data set "orders" over the orders of the data mart, grouped by month
		DataSetDefinition ordersDefinition = new DataSetDefinition( "orders", null );
		// A linked data model over the one alias orders, with no links; its day and amount columns
		// are exposed to the design by category name.
		AliasDataSetDefinition alias = new AliasDataSetDefinition( "orders", ordersDefinition );
		IAliasColumnDefinition day = new AliasColumnDefinition( alias, new ColumnDefinition( "day", ordersDefinition, DataType.DATE_TYPE ) );
		IAliasColumnDefinition orderAmount = new AliasColumnDefinition( alias, new ColumnDefinition( "amount", ordersDefinition, DataType.INTEGER_TYPE ) );
		// The alias columns need the alias to be created, so the alias's column list is filled in
		// place afterwards.
		alias.getColumns( ).addAll( Arrays.asList( day, orderAmount ) );
		LinkedDataSetDesign design = new LinkedDataSetDesign( "orders" );
		design.setLinkedDataModelDefinition( new LinkedDataModel( "model", "orders",
				new HashSet<IAliasDataSetDefinition>( Arrays.<IAliasDataSetDefinition> asList( alias ) ), new HashSet<ILinkDefinition>( ) ) );
		design.setDataMartName( "mart" );
		Map<String, IAliasColumnDefinition> categories = new HashMap<String, IAliasColumnDefinition>( );
		categories.put( "day", day );
		categories.put( "amount", orderAmount );
		design.setCategoryToAliasColumnMap( categories );
		// This engine has its own script context; the mart is reached through the app context
		// built from the secured storage and the Security below.
		DataEngine engine = DataEngine.newDataEngine( DataEngineContext.newInstance( DataEngineContext.DIRECT_PRESENTATION,
				new ScriptContext( ), null, null, null ) );
		engine.defineDataSet( design );
		QueryDefinition query = new QueryDefinition( );
		query.setDataSetName( "orders" );
		query.addBinding( new Binding( "amount", new ScriptExpression( "dataSetRow[\"amount\"]" ) ) );
		org.eclipse.birt.data.engine.api.querydefn.GroupDefinition byMonth = new org.eclipse.birt.data.engine.api.querydefn.GroupDefinition( "byMonth" );
		// The group key is the month part of the date, read through the script row.
		byMonth.setKeyExpression( "dataSetRow[\"day\"][\"Month\"]" );
		query.addGroup( byMonth );
		SecuredDataMartStorage storage = LinkedDataSetQueryExample.open( file );
		IResultIterator rows = engine.prepare( query, LinkedDataSetQueryExample.appContext( storage, new Security( "all" ) ) )
				.execute( null )
				.getResultIterator( );
		// the group keys are read through dataSetRow["day"]["Month"]: order i is of month i + 1
		assertTrue( rows.findGroup( new Object[]{ 4 } ) );
		// Month 4 holds only order 3, since the script's Date months count from 0, so findGroup
		// lands on that group's first row with amount 3 * 10 = 30.
		assertEquals( 30, rows.getValue( "amount" ) );
		rows.close( );
		engine.shutdown( );
		// The storage is closed after the engine is shut down.
		storage.close( );
	}

	@Test
	public void summariesSubQueriesDatePartsAndLimits( ) throws Exception
	{
		// a summary gives one row per group
		ITabularCursor summary = LinkedDataModelQueryExecutor.executeFlatQuery( groupedByRegion( true ) );
		List<String> rows = new ArrayList<String>( );
		while ( summary.next( ) )
			rows.add( summary.getValue( 0 ) + " " + summary.getAggregationValue( "total" ) + " "
					+ summary.getStartingGroupLevel( ) + summary.getEndingGroupLevel( ) );
		// Starting and ending levels per summary row: the first row starts at 0, the last ends at
		// 0, and the middle row starts and ends at 1.
		assertEquals( "[East 100.0 01, North 200.0 11, South 150.0 10]", rows.toString( ) );

		// the months of the orders of each region's group, sorted by the sub-query's group
		IColumnMeta month = new ColumnMeta( orders, "day", DataType.DATE_TYPE, 3, ColumnDecorator.MONTH );
		TabularQuery months = new TabularQuery( new ArrayList<IColumnMeta>( Arrays.asList( month ) ), links, false );
		months.addGroupColumn( Arrays.<IGroupDefinition> asList( new GroupDefinition( month ) ) );
		months.setQueryId( "months" );
		TabularQuery query = groupedByRegion( true );
		// GroupLocator(1) attaches the months subquery to the region groups; next must be called
		// first so the cursor stands on a row, here East, before its subquery cursor is asked for.
		query.addSubquery( new GroupLocator( 1 ), months );
		ITabularCursor cursor = LinkedDataModelQueryExecutor.executeFlatQuery( query );
		cursor.next( );
		ITabularCursor sub = (ITabularCursor) cursor.getSubqueryCursor( "months" );
		List<Object> eastMonths = new ArrayList<Object>( );
		while ( sub.next( ) )
			eastMonths.add( sub.getValue( 0 ) );
		// East's orders are 3 and 7, dated with month indexes 3 and 7 in the script, that is
		// months 4 and 8.
		assertEquals( Arrays.<Object> asList( 4, 8 ), eastMonths );

		// the row limit
		LinkedDataModelQueryContext context = new LinkedDataModelQueryContext( );
		// A limit of 2 lets two next calls succeed and makes the third throw ExceedMaxNumberOfRows
		// instead of returning false.
		context.setMaxYColumns( 2 );
		TabularQuery limited = groupedByRegion( false );
		limited.setContext( context );
		ITabularCursor cut = LinkedDataModelQueryExecutor.executeFlatQuery( limited );
		// && calls the second next only if the first returned true, so both must succeed.
		assertEquals( true, cut.next( ) && cut.next( ) );
		try
		{
			cut.next( );
			fail( );
		}
		catch ( LinkedDataModelException e )
		{
			assertEquals( LinkedDataModelException.ErrorCode.ExceedMaxNumberOfRows, e.getExceptionErrorCode( ) );
		}

		// a stopped query gives no more rows
		context.setMaxYColumns( -1 );
		ITabularCursor stopped = LinkedDataModelQueryExecutor.executeFlatQuery( limited );
		stopped.next( );
		context.stopQueryExecution( );
		assertFalse( stopped.next( ) );
	}
}
