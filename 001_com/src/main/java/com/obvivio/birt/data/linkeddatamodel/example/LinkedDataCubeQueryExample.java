package com.obvivio.birt.data.linkeddatamodel.example;

import com.obvivio.birt.data.api.Security;
import com.obvivio.birt.data.api.service.navigate.ITableNavigator;
import com.obvivio.birt.data.impl.datamart.SecuredDataMartStorage;
import com.obvivio.birt.data.linkeddatamodel.service.cube.query.LinkedDataSetMDQueryResults;
import com.obvivio.birt.data.linkeddatamodel.service.cube.query.LinkedSubCubeQueryResults;

import java.io.File;
import java.util.List;

import javax.olap.cursor.DimensionCursor;
import javax.olap.cursor.EdgeCursor;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.core.framework.PlatformConfig;
import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.data.engine.api.DataEngine;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.ScriptDataSetDesign;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.impl.DataEngineImpl;
import org.eclipse.birt.data.engine.olap.api.ICubeCursor;
import org.eclipse.birt.data.engine.olap.api.ICubeQueryResults;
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
		SecuredDataMartStorage storage = LinkedDataSetQueryExample.open( file );
		// 'geo' is the ACL that generate puts on the region column, so the user holds it alongside
		// 'all'.
		LinkedDataSetMDQueryResults results = (LinkedDataSetMDQueryResults) execute( storage, new Security( "all,geo" ),
				createQuery( ), DataEngineContext.newInstance( DataEngineContext.DIRECT_PRESENTATION, new ScriptContext( ), null,
						null, null ) );
		ICubeCursor cursor = results.getCubeCursor( );
		print( cursor );

		// the sub cube of the row the parent cursor stands on (the second): the customers of its
		// region
		EdgeCursor rows = (EdgeCursor) cursor.getOrdinateEdge( ).get( 1 );
		// Position 1 is the second row. The sub cube below is taken where the parent cursor
		// stands.
		rows.setPosition( 1 );
		System.out.println( "sub cube at " + cursor.getObject( "region" ) + ":" );
		// The sub query starts at level region of dimension customer, so it keeps only that
		// region's customers.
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
		// The results are closed before the storage they read from.
		results.close( );
		storage.close( );
	}

	/**
	 * One line per row of the row edge; a region is printed on the first row of its span.
	 */
	public static void print( ICubeCursor cursor ) throws Exception
	{
		// Edge 0 is the column edge (year) and edge 1 the row edge (region, customer).
		List<?> edges = cursor.getOrdinateEdge( );
		EdgeCursor columns = (EdgeCursor) edges.get( 0 );
		EdgeCursor rows = (EdgeCursor) edges.get( 1 );
		// The region cursor's getEdgeStart gives the row edge position where the current region's
		// span begins.
		DimensionCursor region = (DimensionCursor) rows.getDimensionCursor( ).get( 0 );
		// Rewinding first lets print be called again on a cursor that was already walked.
		rows.beforeFirst( );
		while ( rows.next( ) )
		{
			StringBuilder line = new StringBuilder( "  " );
			line.append( rows.getPosition( ) == region.getEdgeStart( ) ? cursor.getObject( "region" ) : "" );
			line.append( '\t' ).append( cursor.getObject( "customer" ) );
			// The columns are rewound for every row, because the inner loop leaves them past the
			// end.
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
		// Runs against the cube "sales" that newEngine defines.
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
		// Per customer and year. For example, c0 in 2015 has orders 0 and 4, so 0 + 40 = 40, and
		// in 2016 it has order 8, so 80.
		Binding total = new Binding( "total", new ScriptExpression( "measure[\"amount\"]" ) );
		total.setDataType( DataType.DOUBLE_TYPE );
		query.addBinding( total );
		Binding regionTotal = new Binding( "regionTotal", new ScriptExpression( "measure[\"amount\"]" ) );
		regionTotal.setDataType( DataType.DOUBLE_TYPE );
		regionTotal.setAggrFunction( "SUM" );
		// Aggregated on region only, so all years are summed. North (c0, c2) is 40+80+20+60 = 200,
		// South (c1) is 10+140 = 150, and East (c3) is 30+70 = 100.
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
		// The linked data set is defined over these three order columns.
		engine.defineDataSet( LinkedDataSetQueryExample.createDesign( new String[]{ "customer", "year", "amount" } ) );
		( (DataEngineImpl) engine ).defineCube( "sales", null, "sales" );
		return engine;
	}

	/**
	 * Runs the cube query over the cube "sales" for the user, in the engine context given.
	 */
	public static ICubeQueryResults execute( SecuredDataMartStorage storage, Security user, ICubeQueryDefinition query,
			DataEngineContext context ) throws Exception
	{
		// execute(null) runs the query with no outer results. The storage and the user reach the
		// engine through the app context.
		return (ICubeQueryResults) newEngine( context ).prepare( query, LinkedDataSetQueryExample.appContext( storage, user ) )
				.execute( null );
	}

	/**
	 * Order i (0..9) of customer c(i % 4), year 2015 for i < 5 else 2016, amount i * 10;
	 * customers c0..c3 of the regions North, South, North, East.
	 */
	public static void generate( File file ) throws Exception
	{
		ScriptDataSetDesign orders = LinkedDataSetQueryExample.createDataSet( "orders", new String[]{ "customer", "year", "amount" }, new int[]{
				DataType.STRING_TYPE, DataType.INTEGER_TYPE, DataType.INTEGER_TYPE
		}, "i < 10", "row.customer = 'c' + i % 4; row.year = i < 5 ? 2015 : 2016; row.amount = i * 10;" );
		ScriptDataSetDesign customers = LinkedDataSetQueryExample.createDataSet( "customers", new String[]{ "cid", "region" }, new int[]{
				DataType.STRING_TYPE, DataType.STRING_TYPE
		}, "i < 4", "row.cid = 'c' + i; row.region = ['North', 'South', 'North', 'East'][i];" );
		// Only the region column is under ACL 'geo'. The user in main holds it.
		customers.setDataSetColumnACL( "region", new ScriptExpression( "'geo'" ) );
		LinkedDataSetQueryExample.generate( file, orders, customers );
	}
}
