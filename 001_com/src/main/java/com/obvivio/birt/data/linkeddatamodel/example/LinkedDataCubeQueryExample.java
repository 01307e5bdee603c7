package com.obvivio.birt.data.linkeddatamodel.example;

import com.obvivio.birt.data.api.IDataContext;
import com.obvivio.birt.data.api.IDataEngineContext;
import com.obvivio.birt.data.api.IDataMartRepository;
import com.obvivio.birt.data.api.ISecurity;
import com.obvivio.birt.data.api.Security;
import com.obvivio.birt.data.api.service.navigate.ITableNavigator;
import com.obvivio.birt.data.api.queryplan.IQueryVisitor;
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
import com.obvivio.birt.data.linkeddatamodel.service.cube.query.LinkedDataSetMDQueryResults;
import com.obvivio.birt.data.linkeddatamodel.service.cube.query.LinkedSubCubeQueryResults;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.LinkedDataSetDesign;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.olap.cursor.DimensionCursor;
import javax.olap.cursor.EdgeCursor;

import org.eclipse.birt.core.archive.FileArchiveWriter;
import org.eclipse.birt.core.archive.compound.ArchiveFile;
import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.core.framework.PlatformConfig;
import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.data.engine.api.DataEngine;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IQueryResults;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptDataSetDesign;
import org.eclipse.birt.data.engine.api.querydefn.ScriptDataSourceDesign;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.impl.DataEngineImpl;
import org.eclipse.birt.data.engine.olap.api.ICubeCursor;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.eclipse.birt.data.engine.olap.api.query.IHierarchyDefinition;
import org.eclipse.birt.data.engine.olap.impl.query.CubeQueryDefinition;
import org.eclipse.birt.data.engine.olap.impl.query.SubCubeQueryDefinition;
import org.mozilla.javascript.NativeObject;

/**
 * Generates a data mart of two data sets, orders (customer, year, amount) and customers (cid,
 * region; the column region under the ACL "geo"), defines a linked data set over them (orders
 * linked to their customers) and the cube "sales" on it, and runs through BIRT's data engine a
 * cube query with region and customer on the rows, year on the columns, the sum of amounts per
 * cell and per region. It prints the grid by walking the edges, then the sub cube of the
 * customers of the second row's region, then the cells flattened into rows.
 * Argument: the archive file to write (default: a temporary file).
 */
public class LinkedDataCubeQueryExample
{
	public static void main( String[] args ) throws Exception
	{
		Platform.startup( new PlatformConfig( ) );
		File file = args.length > 0 ? new File( args[0] ) : File.createTempFile( "sales", ".rptdocument" );
		generate( file );
		SecuredDataMartStorage storage = new SecuredDataMartStorage( new DataMartStorage( new ArchiveFile( file.getPath( ), "r" ) ),
				true );
		storage.getArchiveReader( );
		DataEngine engine = newEngine( DataEngineContext.newInstance( DataEngineContext.DIRECT_PRESENTATION,
				new ScriptContext( ), null, null, null ) );
		LinkedDataSetMDQueryResults results = (LinkedDataSetMDQueryResults) engine.prepare( createQuery( ),
				appContext( storage, new Security( "all,geo" ) ) ).execute( null );
		ICubeCursor cursor = results.getCubeCursor( );
		print( cursor );

		// the sub cube of the row the parent cursor stands on (the second): the customers of its
		// region
		EdgeCursor rows = (EdgeCursor) cursor.getOrdinateEdge( ).get( 1 );
		rows.setPosition( 1 );
		System.out.println( "sub cube at " + cursor.getObject( "region" ) + ":" );
		print( new LinkedSubCubeQueryResults( new SubCubeQueryDefinition( "sub", null, "customer/region" ),
				results, new NativeObject( ), new ScriptContext( ) ).getCubeCursor( ) );

		System.out.println( "flattened:" );
		ITableNavigator facts = results.getFactTable( );
		while ( facts.next( ) )
		{
			StringBuilder row = new StringBuilder( " " );
			for ( int i = 0; i < facts.getMeta( ).getColumnCount( ); i++ )
				row.append( ' ' ).append( facts.getMeta( ).getColumnName( i ) ).append( '=' ).append( facts.getValue( i ) );
			System.out.println( row );
		}
		results.close( );
		storage.close( );
	}

	/**
	 * One line per row of the row edge; a region is printed on the first row of its span.
	 */
	public static void print( ICubeCursor cursor ) throws Exception
	{
		List<?> edges = cursor.getOrdinateEdge( );
		EdgeCursor columns = (EdgeCursor) edges.get( 0 );
		EdgeCursor rows = (EdgeCursor) edges.get( 1 );
		DimensionCursor region = (DimensionCursor) rows.getDimensionCursor( ).get( 0 );
		rows.beforeFirst( );
		while ( rows.next( ) )
		{
			StringBuilder line = new StringBuilder( "  " );
			line.append( rows.getPosition( ) == region.getEdgeStart( ) ? cursor.getObject( "region" ) : "" );
			line.append( '\t' ).append( cursor.getObject( "customer" ) );
			columns.beforeFirst( );
			while ( columns.next( ) )
				line.append( '\t' ).append( cursor.getObject( "year" ) ).append( ": " ).append( cursor.getObject( "total" ) );
			line.append( "\tregion: " ).append( cursor.getObject( "regionTotal" ) );
			System.out.println( line );
		}
	}

	/**
	 * Region and customer (dimension "customer") on the rows, year on the columns; "total" is the
	 * sum of amounts per cell, "regionTotal" per region.
	 */
	public static ICubeQueryDefinition createQuery( ) throws Exception
	{
		CubeQueryDefinition query = new CubeQueryDefinition( "sales" );
		IHierarchyDefinition customer = query.createEdge( ICubeQueryDefinition.ROW_EDGE )
				.createDimension( "customer" )
				.createHierarchy( "customer" );
		customer.createLevel( "region" );
		customer.createLevel( "customer" );
		query.createEdge( ICubeQueryDefinition.COLUMN_EDGE ).createDimension( "year" ).createHierarchy( "year" ).createLevel( "year" );
		query.createMeasure( "amount" ).setAggrFunction( "SUM" );
		query.addBinding( new Binding( "region", new ScriptExpression( "dimension[\"customer\"][\"region\"]" ) ) );
		query.addBinding( new Binding( "customer", new ScriptExpression( "dimension[\"customer\"][\"customer\"]" ) ) );
		query.addBinding( new Binding( "year", new ScriptExpression( "dimension[\"year\"][\"year\"]" ) ) );
		Binding total = new Binding( "total", new ScriptExpression( "measure[\"amount\"]" ) );
		total.setDataType( DataType.DOUBLE_TYPE );
		query.addBinding( total );
		Binding regionTotal = new Binding( "regionTotal", new ScriptExpression( "measure[\"amount\"]" ) );
		regionTotal.setDataType( DataType.DOUBLE_TYPE );
		regionTotal.setAggrFunction( "SUM" );
		regionTotal.addAggregateOn( "dimension[\"customer\"][\"region\"]" );
		query.addBinding( regionTotal );
		return query;
	}

	/**
	 * An engine that knows the linked data set "sales" and the cube "sales" over it.
	 */
	public static DataEngine newEngine( DataEngineContext context ) throws Exception
	{
		DataEngine engine = DataEngine.newDataEngine( context );
		engine.defineDataSet( createDesign( ) );
		( (DataEngineImpl) engine ).defineCube( "sales", null, "sales" );
		return engine;
	}

	/**
	 * The data context gives the data mart and the user's ACLs.
	 */
	public static Map<String, Object> appContext( SecuredDataMartStorage storage, final Security user )
	{
		final IDataMartRepository repository = new DataMartSecurityExample.Repository( storage );
		IDataContext dataContext = new IDataContext( ) {

			public void registerQueryVisitor( IQueryVisitor visitor )
			{
			}

			public IQueryVisitor getQueryVisitor( )
			{
				return null;
			}

			public IDataMartRepository getDataMartRepository( )
			{
				return repository;
			}

			public void setDataMartRepository( IDataMartRepository repository )
			{
			}

			public ISecurity getSecurity( )
			{
				return user;
			}

			public void setSecurity( ISecurity security )
			{
			}
		};
		Map<String, Object> appContext = new HashMap<String, Object>( );
		appContext.put( IDataContext.APP_KEY, dataContext );
		return appContext;
	}

	/**
	 * The linked data set "sales": the categories region, customer, year and amount over orders
	 * linked to customers.
	 */
	private static LinkedDataSetDesign createDesign( )
	{
		DataSetDefinition orders = new DataSetDefinition( "orders", null );
		DataSetDefinition customers = new DataSetDefinition( "customers", null );
		AliasDataSetDefinition ordersAlias = new AliasDataSetDefinition( "orders", orders );
		AliasDataSetDefinition customersAlias = new AliasDataSetDefinition( "customers", customers );
		IAliasColumnDefinition customer = new AliasColumnDefinition( ordersAlias, new ColumnDefinition( "customer", orders, DataType.STRING_TYPE ) );
		IAliasColumnDefinition year = new AliasColumnDefinition( ordersAlias, new ColumnDefinition( "year", orders, DataType.INTEGER_TYPE ) );
		IAliasColumnDefinition amount = new AliasColumnDefinition( ordersAlias, new ColumnDefinition( "amount", orders, DataType.INTEGER_TYPE ) );
		IAliasColumnDefinition cid = new AliasColumnDefinition( customersAlias, new ColumnDefinition( "cid", customers, DataType.STRING_TYPE ) );
		IAliasColumnDefinition region = new AliasColumnDefinition( customersAlias, new ColumnDefinition( "region", customers, DataType.STRING_TYPE ) );
		ordersAlias.getColumns( ).addAll( Arrays.asList( customer, year, amount ) );
		customersAlias.getColumns( ).addAll( Arrays.asList( cid, region ) );

		LinkedDataSetDesign design = new LinkedDataSetDesign( "sales" );
		design.setLinkedDataModeDefinition( new LinkedDataModel( "model1",
				"sales",
				new HashSet<IAliasDataSetDefinition>( Arrays.<IAliasDataSetDefinition> asList( ordersAlias, customersAlias ) ),
				new HashSet<ILinkDefinition>( Arrays.<ILinkDefinition> asList( new LinkDefinition( customer, cid ) ) ) ) );
		design.setDataMartName( "sales" );
		Map<String, IAliasColumnDefinition> categories = new HashMap<String, IAliasColumnDefinition>( );
		categories.put( "region", region );
		categories.put( "customer", customer );
		categories.put( "year", year );
		categories.put( "amount", amount );
		design.setCategoryToAliasColumnMap( categories );
		return design;
	}

	/**
	 * Order i (0..9) of customer c(i % 4), year 2015 for i < 5 else 2016, amount i * 10;
	 * customers c0..c3 of the regions North, South, North, East.
	 */
	public static void generate( File file ) throws Exception
	{
		FileArchiveWriter writer = new FileArchiveWriter( file.getPath( ) );
		DataEngineContext context = DataEngineContext.newInstance( DataEngineContext.MODE_GENERATION, null, null, writer );
		context.setDataEngineOption( IDataEngineContext.GENERATION_OPTION_DATAMAT );
		DataEngine engine = DataEngine.newDataEngine( context );
		engine.defineDataSource( new ScriptDataSourceDesign( "src" ) );
		generate( engine, createDataSet( "orders", new String[]{ "customer", "year", "amount" }, new int[]{
				DataType.STRING_TYPE, DataType.INTEGER_TYPE, DataType.INTEGER_TYPE
		}, "i < 10", "row.customer = 'c' + i % 4; row.year = i < 5 ? 2015 : 2016; row.amount = i * 10;" ) );
		ScriptDataSetDesign customers = createDataSet( "customers", new String[]{ "cid", "region" }, new int[]{
				DataType.STRING_TYPE, DataType.STRING_TYPE
		}, "i < 4", "row.cid = 'c' + i; row.region = ['North', 'South', 'North', 'East'][i];" );
		customers.setDataSetColumnACL( "region", new ScriptExpression( "'geo'" ) );
		generate( engine, customers );
		engine.shutdown( );
		writer.finish( );
	}

	private static ScriptDataSetDesign createDataSet( String name, String[] columns, int[] types, String more,
			String fetch )
	{
		ScriptDataSetDesign dataSet = new ScriptDataSetDesign( name, "src" );
		for ( int i = 0; i < columns.length; i++ )
		{
			org.eclipse.birt.data.engine.api.querydefn.ColumnDefinition column = new org.eclipse.birt.data.engine.api.querydefn.ColumnDefinition( columns[i] );
			column.setDataType( types[i] );
			column.setColumnPosition( i + 1 );
			dataSet.addResultSetHint( column );
		}
		dataSet.setOpenScript( "i = 0;" );
		dataSet.setFetchScript( "if ( !( " + more + " ) ) return false; " + fetch + " i++; return true;" );
		return dataSet;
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
			query.addBinding( new Binding( name, new ScriptExpression( "dataSetRow[\"" + name + "\"]" ) ) );
		}
		IQueryResults results = engine.prepare( query, new HashMap<String, Object>( ) ).execute( null );
		results.getResultIterator( ).close( );
		results.close( );
	}
}
