package com.obvivio.birt.data.linkeddatamodel.example;

import com.obvivio.birt.data.api.IDataEngineContext;
import com.obvivio.birt.data.api.Security;
import com.obvivio.birt.data.api.queryplan.example.QueryPlanExample;
import com.obvivio.birt.data.impl.datamart.DataMartStorage;
import com.obvivio.birt.data.impl.datamart.SecuredDataMartStorage;
import com.obvivio.birt.data.impl.datamart.example.DataMartSecurityExample;
import com.obvivio.birt.data.linkeddatamodel.api.server.AliasColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.AliasDataSetDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.ColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.DataSetDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasDataSetDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.ILinkDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.LinkDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.LinkedDataModel;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.LinkedDataSetDesign;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.eclipse.birt.core.archive.FileArchiveWriter;
import org.eclipse.birt.core.archive.compound.ArchiveFile;
import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.core.framework.PlatformConfig;
import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.data.engine.api.DataEngine;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.api.IGroupDefinition;
import org.eclipse.birt.data.engine.api.IQueryResults;
import org.eclipse.birt.data.engine.api.IResultIterator;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.ConditionalExpression;
import org.eclipse.birt.data.engine.api.querydefn.FilterDefinition;
import org.eclipse.birt.data.engine.api.querydefn.GroupDefinition;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptDataSetDesign;
import org.eclipse.birt.data.engine.api.querydefn.ScriptDataSourceDesign;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.core.DataException;

/**
 * Generates a data mart of two data sets, orders (customer, amount; the column amount under the
 * ACL "finance") and customers (cid, region; the customers of region East under the row ACL
 * "east", the others under "all"), defines a linked data model that links the orders to their
 * customers, and prints the rows of a query run by BIRT's data engine that groups the orders of
 * more than 10 by the region of their customer (descending) with the sum and the count of their
 * amounts: as a user with the ACLs ALL, EAST and FINANCE, then with ALL and FINANCE, for whom
 * East is hidden, then with ALL only, who may not see the amounts and gets no rows.
 * Argument: the archive file to write (default: a temporary file).
 */
public class LinkedDataSetQueryExample
{
	public static void main( String[] args ) throws Exception
	{
		Platform.startup( new PlatformConfig( ) );
		// The same file is first written by generate, then opened for reading.
		File file = args.length > 0 ? new File( args[0] ) : File.createTempFile( "sales", ".rptdocument" );
		generate( file );
		SecuredDataMartStorage storage = open( file );
		// Each string is a comma-separated list of ACLs, from all three down to "all" only.
		for ( String user : new String[]{ "all,east,finance", "all,finance", "all" } )
		{
			System.out.println( "user with ACLs " + user + ":" );
			IResultIterator rows = query( storage, new Security( user ) );
			while ( rows.next( ) )
			{
				// the first row of each region's group
				if ( rows.getStartingGroupLevel( ) <= 1 )
					System.out.println( "  " + rows.getValue( "region" ) + ": sum " + rows.getValue( "total" ) + ", count "
							+ rows.getValue( "count" ) );
			}
			// Each user's iterator is closed before the next query; the storage stays open for all
			// three.
			rows.close( );
		}
		storage.close( );
	}

	public static IResultIterator query( SecuredDataMartStorage storage, Security user ) throws Exception
	{
		QueryDefinition query = new QueryDefinition( );
		query.setDataSetName( "sales" );
		query.addBinding( new Binding( "region", new ScriptExpression( "dataSetRow[\"region\"]" ) ) );
		query.addBinding( new Binding( "amount", new ScriptExpression( "dataSetRow[\"amount\"]" ) ) );
		// Descending by region name gives South, North, East. With the data of generate, the
		// orders over 10 are i = 2..9, so South sums 50 + 90 = 140 (count 2), North 20 + 40 + 60 +
		// 80 = 200 (count 4), East 30 + 70 = 100 (count 2).
		groupByRegion( query ).setSortDirection( IGroupDefinition.SORT_DESC );
		Binding count = new Binding( "count" );
		count.setAggrFunction( "COUNT" );
		// The count is per region group, not for the whole query; it has no expression, so it
		// counts rows.
		count.addAggregateOn( "byRegion" );
		query.addBinding( count );
		// Filters on the binding "amount", which reads the column under the ACL "finance"; a user
		// without it gets no rows.
		query.addFilter( new FilterDefinition( new ConditionalExpression( "row[\"amount\"]", IConditionalExpression.OP_GT, "10" ) ) );
		return execute( storage, user, query );
	}

	/**
	 * Adds "total", the sum of the amounts of each group, and the group "byRegion" on the binding
	 * "region"; returns the group.
	 */
	public static GroupDefinition groupByRegion( QueryDefinition query ) throws DataException
	{
		// Sums the data set column rather than the binding. Aggregating on "byRegion" gives one
		// sum per group, repeated on each of its rows.
		Binding total = new Binding( "total", new ScriptExpression( "dataSetRow[\"amount\"]" ) );
		total.setAggrFunction( "SUM" );
		total.addAggregateOn( "byRegion" );
		query.addBinding( total );
		// This name must match the addAggregateOn argument of "total" and of "count".
		GroupDefinition byRegion = new GroupDefinition( "byRegion" );
		// The key is the binding "region", so every query passed here must bind "region"; both
		// callers do.
		byRegion.setKeyColumn( "region" );
		query.addGroup( byRegion );
		return byRegion;
	}

	/**
	 * Runs a query over the linked data set "sales" for the user.
	 */
	public static IResultIterator execute( SecuredDataMartStorage storage, final Security user, QueryDefinition query )
			throws Exception
	{
		// Direct presentation with no archive reader or writer: no document is read or written.
		return execute( storage, user, query, DataEngineContext.newInstance( DataEngineContext.DIRECT_PRESENTATION,
				new ScriptContext( ),
				null,
				null,
				null ) );
	}

	/**
	 * The same in the engine context given, e.g. the generation of a report document.
	 */
	public static IResultIterator execute( SecuredDataMartStorage storage, final Security user, QueryDefinition query,
			DataEngineContext context ) throws Exception
	{
		DataEngine engine = DataEngine.newDataEngine( context );
		// A new engine each call, so the linked data set is defined before every prepare.
		engine.defineDataSet( createDesign( ) );
		// The application context carries the data mart and the user's ACLs; execute(null) runs
		// without outer results.
		IQueryResults results = engine.prepare( query, appContext( storage, user ) ).execute( null );
		return results.getResultIterator( );
	}

	/**
	 * The application context of a query over the linked data set: the data context gives the
	 * data mart and the user's ACLs.
	 */
	public static Map<String, Object> appContext( SecuredDataMartStorage storage, final Security user )
	{
		return QueryPlanExample.appContext( null, new DataMartSecurityExample.Repository( storage ), user );
	}

	/**
	 * The data mart in the archive file, opened with its ACLs.
	 */
	public static SecuredDataMartStorage open( File file ) throws Exception
	{
		// Opened read-only; the file must already hold the data mart that generate writes.
		SecuredDataMartStorage storage = new SecuredDataMartStorage( new DataMartStorage( new ArchiveFile( file.getPath( ), "r" ) ),
				true );
		storage.getArchiveReader( );
		return storage;
	}

	/**
	 * The linked data set "sales": the categories "region", "customer" and "amount" over orders
	 * linked to customers.
	 */
	public static LinkedDataSetDesign createDesign( )
	{
		// The two order columns that generate writes.
		return createDesign( new String[]{ "customer", "amount" } );
	}

	/**
	 * The linked data set "sales": the category "region" and one category per order column given
	 * ("customer", a string, then integers) over orders linked to customers.
	 */
	public static LinkedDataSetDesign createDesign( String[] orderColumns )
	{
		DataSetDefinition orders = new DataSetDefinition( "orders", null );
		DataSetDefinition customers = new DataSetDefinition( "customers", null );
		AliasDataSetDefinition ordersAlias = new AliasDataSetDefinition( "orders", orders );
		AliasDataSetDefinition customersAlias = new AliasDataSetDefinition( "customers", customers );
		Map<String, IAliasColumnDefinition> categories = new HashMap<String, IAliasColumnDefinition>( );
		for ( String name : orderColumns )
		{
			// "customer" is the only string column; every other given name is typed as integer.
			IAliasColumnDefinition column = new AliasColumnDefinition( ordersAlias, new ColumnDefinition( name, orders,
					name.equals( "customer" ) ? DataType.STRING_TYPE : DataType.INTEGER_TYPE ) );
			ordersAlias.getColumns( ).add( column );
			categories.put( name, column );
		}
		IAliasColumnDefinition cid = new AliasColumnDefinition( customersAlias, new ColumnDefinition( "cid", customers, DataType.STRING_TYPE ) );
		IAliasColumnDefinition region = new AliasColumnDefinition( customersAlias, new ColumnDefinition( "region", customers, DataType.STRING_TYPE ) );
		customersAlias.getColumns( ).addAll( Arrays.asList( cid, region ) );
		// "region" comes from customers, the other categories from orders.
		categories.put( "region", region );

		LinkedDataSetDesign design = new LinkedDataSetDesign( "sales" );
		design.setLinkedDataModelDefinition( new LinkedDataModel( "model1",
				"sales",
				new HashSet<IAliasDataSetDefinition>( Arrays.<IAliasDataSetDefinition> asList( ordersAlias, customersAlias ) ),
				new HashSet<ILinkDefinition>( Arrays.<ILinkDefinition> asList( new LinkDefinition( categories.get( "customer" ), cid ) ) ) ) );
		design.setDataMartName( "sales" );
		design.setCategoryToAliasColumnMap( categories );
		return design;
	}

	/**
	 * Order i (0..9) of customer c(i % 4), amount i * 10; customers c0..c3 of the regions North,
	 * South, North, East.
	 */
	public static void generate( File file ) throws Exception
	{
		// Order i goes to customer c(i % 4) with amount i * 10, e.g. order 7 is c3 with amount 70.
		ScriptDataSetDesign orders = createDataSet( "orders", new String[]{ "customer", "amount" }, new int[]{
				DataType.STRING_TYPE, DataType.INTEGER_TYPE
		}, "i < 10", "row.customer = 'c' + i % 4; row.amount = i * 10;" );
		// Every order row is under the ACL "all"; only the amount column also needs "finance".
		orders.setRowACL( new ScriptExpression( "'all'" ) );
		orders.setDataSetColumnACL( "amount", new ScriptExpression( "'finance'" ) );
		ScriptDataSetDesign customers = createDataSet( "customers", new String[]{ "cid", "region" }, new int[]{
				DataType.STRING_TYPE, DataType.STRING_TYPE
		}, "i < 4", "row.cid = 'c' + i; row.region = ['North', 'South', 'North', 'East'][i];" );
		// Customer c3, the only one in East, is under "east"; the other customers are under "all".
		customers.setRowACL( new ScriptExpression( "row[\"region\"] == 'East' ? 'east' : 'all'" ) );
		generate( file, orders, customers );
	}

	/**
	 * A script data set of the data source "src" giving rows while the condition "more" holds on
	 * its counter i.
	 */
	public static ScriptDataSetDesign createDataSet( String name, String[] columns, int[] types, String more,
			String fetch )
	{
		// The engine must define the data source "src" before this data set runs; generate does
		// this.
		ScriptDataSetDesign dataSet = new ScriptDataSetDesign( name, "src" );
		for ( int i = 0; i < columns.length; i++ )
		{
			org.eclipse.birt.data.engine.api.querydefn.ColumnDefinition column = new org.eclipse.birt.data.engine.api.querydefn.ColumnDefinition( columns[i] );
			column.setDataType( types[i] );
			// Column positions are 1-based.
			column.setColumnPosition( i + 1 );
			dataSet.addResultSetHint( column );
		}
		dataSet.setOpenScript( "i = 0;" );
		// With more = "i < 10", the fetch script returns false once i reaches 10, so it gives rows
		// i = 0..9. The open script resets i to 0.
		dataSet.setFetchScript( "if ( !( " + more + " ) ) return false; " + fetch + " i++; return true;" );
		return dataSet;
	}

	/**
	 * Runs a query over each data set in the data mart generation mode, which saves them into the
	 * archive file; their data source "src" is a script data source.
	 */
	public static void generate( File file, ScriptDataSetDesign... dataSets ) throws Exception
	{
		FileArchiveWriter writer = new FileArchiveWriter( file.getPath( ) );
		DataEngineContext context = DataEngineContext.newInstance( DataEngineContext.MODE_GENERATION, null, null, writer );
		// This option makes generation save the data sets into the data mart rather than only the
		// query results.
		context.setDataEngineOption( IDataEngineContext.GENERATION_OPTION_DATAMAT );
		DataEngine engine = DataEngine.newDataEngine( context );
		// Defined once, before any data set that uses it.
		engine.defineDataSource( new ScriptDataSourceDesign( "src" ) );
		for ( ScriptDataSetDesign dataSet : dataSets )
			generate( engine, dataSet );
		engine.shutdown( );
		// The engine is shut down before the archive is finished.
		writer.finish( );
	}

	/**
	 * Runs a query over the data set in the data mart generation mode, which saves it.
	 */
	private static void generate( DataEngine engine, ScriptDataSetDesign dataSet ) throws Exception
	{
		engine.defineDataSet( dataSet );
		QueryDefinition query = new QueryDefinition( );
		query.setDataSetName( dataSet.getName( ) );
		for ( Object column : dataSet.getResultSetHints( ) )
		{
			String name = ( (org.eclipse.birt.data.engine.api.querydefn.ColumnDefinition) column ).getColumnName( );
			// One binding per hinted column, so the query covers every column of the data set.
			query.addBinding( new Binding( name, new ScriptExpression( "dataSetRow[\"" + name + "\"]" ) ) );
		}
		IQueryResults results = engine.prepare( query, new HashMap<String, Object>( ) ).execute( null );
		// The rows are never read; the query runs only for what generation saves.
		results.getResultIterator( ).close( );
		results.close( );
	}
}
