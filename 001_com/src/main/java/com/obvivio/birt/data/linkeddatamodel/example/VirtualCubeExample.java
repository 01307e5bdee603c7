package com.obvivio.birt.data.linkeddatamodel.example;

import com.obvivio.birt.data.api.IDataEngineContext;
import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryExecutor;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta.ColumnDecorator;
import com.obvivio.birt.data.linkeddatamodel.api.query.TabularQuery;
import com.obvivio.birt.data.linkeddatamodel.api.server.AliasColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.AliasDataSetDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.ColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.DataSetDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.ILinkDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.LinkDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.LinkedDataModelCacheServer;
import com.obvivio.birt.data.linkeddatamodel.impl.ColumnStoreDataSet;
import com.obvivio.birt.data.linkeddatamodel.service.ColumnLoaderCreator;
import com.obvivio.birt.data.linkeddatamodel.service.LinkedDataResultIterator;
import com.obvivio.birt.data.linkeddatamodel.service.cube.VirtualCube;
import com.obvivio.birt.data.linkeddatamodel.service.cube.VirtualCubeQueryExecutorHelper;
import com.obvivio.birt.data.linkeddatamodel.service.cube.VirtualDimension;
import com.obvivio.birt.data.linkeddatamodel.service.cube.VirtualHierarchy;

import java.io.File;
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
import org.eclipse.birt.data.engine.api.DataEngine;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.api.IQueryResults;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.ConditionalExpression;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptDataSetDesign;
import org.eclipse.birt.data.engine.api.querydefn.ScriptDataSourceDesign;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.impl.DataEngineImpl;
import org.eclipse.birt.data.engine.impl.DataEngineSession;
import org.eclipse.birt.data.engine.impl.StopSign;
import org.eclipse.birt.data.engine.impl.document.QueryResultInfo;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;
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

/**
 * Aggregates the rows of a linked data set with BIRT's cube engine on a virtual cube. It generates
 * a data mart of two data sets, orders (id, customer, year, amount) and customers (cid, region,
 * city), and runs the linked data model's tabular query of orders joined to their customers
 * (region, city, year, amount); those rows are the cube's fact table. It prints the sum of amounts
 * per region and city for the year 2016 only (a level filter) and for the 3 cities with the
 * largest sums (a top-N filter), one line per city.
 * The filters come from a cube query definition, turned into filter helpers by BIRT's
 * CubeQueryExecutor.
 * Argument: the archive file to write (default: a temporary file).
 */
public class VirtualCubeExample
{
	public static void main( String[] args ) throws Exception
	{
		Platform.startup( new PlatformConfig( ) );
		File file = args.length > 0 ? new File( args[0] ) : File.createTempFile( "sales", ".rptdocument" );
		generate( file );

		// the linked data set: orders joined to their customers
		FileArchiveReader reader = new FileArchiveReader( file.getPath( ) );
		DataEngineContext presentation = DataEngineContext.newInstance( DataEngineContext.MODE_PRESENTATION, null, reader, null );
		Map<String, StreamManager> managers = new HashMap<String, StreamManager>( );
		for ( String name : new String[]{ "orders", "customers" } )
			managers.put( name, new StreamManager( presentation, new QueryResultInfo( "DataEngine/DataSets/" + name, null, 0 ) ) );
		ColumnLoaderCreator creator = new ColumnLoaderCreator( managers );
		LinkedDataModelCacheServer.getInstance( ).register( "sales-mart" );
		DataSetDefinition ordersDefinition = new DataSetDefinition( "orders", null );
		List<IColumnDefinition> orderColumns = Arrays.<IColumnDefinition> asList( new ColumnDefinition( "id", ordersDefinition, DataType.INTEGER_TYPE ),
				new ColumnDefinition( "customer", ordersDefinition, DataType.STRING_TYPE ),
				new ColumnDefinition( "year", ordersDefinition, DataType.INTEGER_TYPE ),
				new ColumnDefinition( "amount", ordersDefinition, DataType.DOUBLE_TYPE ) );
		DataSetDefinition customersDefinition = new DataSetDefinition( "customers", null );
		List<IColumnDefinition> customerColumns = Arrays.<IColumnDefinition> asList( new ColumnDefinition( "cid", customersDefinition, DataType.STRING_TYPE ),
				new ColumnDefinition( "region", customersDefinition, DataType.STRING_TYPE ),
				new ColumnDefinition( "city", customersDefinition, DataType.STRING_TYPE ) );
		ColumnStoreDataSet orders = new ColumnStoreDataSet( "orders", "sales-mart", orderColumns, creator );
		ColumnStoreDataSet customers = new ColumnStoreDataSet( "customers", "sales-mart", customerColumns, creator );
		ILinkDefinition link = new LinkDefinition( new AliasColumnDefinition( new AliasDataSetDefinition( "orders", ordersDefinition ), orderColumns.get( 1 ) ),
				new AliasColumnDefinition( new AliasDataSetDefinition( "customers", customersDefinition ), customerColumns.get( 0 ) ) );
		TabularQuery facts = new TabularQuery( Arrays.<IColumnMeta> asList( new ColumnMeta( customers, "region", DataType.STRING_TYPE, 1, ColumnDecorator.NONE ),
				new ColumnMeta( customers, "city", DataType.STRING_TYPE, 2, ColumnDecorator.NONE ),
				new ColumnMeta( orders, "year", DataType.INTEGER_TYPE, 2, ColumnDecorator.NONE ),
				new ColumnMeta( orders, "amount", DataType.DOUBLE_TYPE, 3, ColumnDecorator.NONE ) ),
				Collections.singleton( link ),
				false );
		VirtualCube cube = createCube( new LinkedDataResultIterator( LinkedDataModelQueryExecutor.executeFlatQuery( facts ) ) );

		// the cube query
		ICubeQueryDefinition query = new CubeQueryDefinition( "sales" );
		IHierarchyDefinition customer = query.createEdge( ICubeQueryDefinition.ROW_EDGE )
				.createDimension( "customer" )
				.createHierarchy( "customer" );
		customer.createLevel( "region" );
		ILevelDefinition city = customer.createLevel( "city" );
		query.createMeasure( "amount" );
		Binding total = new Binding( "total", new ScriptExpression( "measure[\"amount\"]" ) );
		total.setAggrFunction( "SUM" );
		total.addAggregateOn( "dimension[\"customer\"][\"region\"]" );
		total.addAggregateOn( "dimension[\"customer\"][\"city\"]" );
		query.addBinding( total );
		query.addFilter( new CubeFilterDefinition( new ConditionalExpression( "dimension[\"time\"][\"year\"]",
				IConditionalExpression.OP_EQ,
				"2016" ) ) );
		CubeFilterDefinition top3 = new CubeFilterDefinition( new ConditionalExpression( "data[\"total\"]",
				IConditionalExpression.OP_TOP_N,
				"3" ) );
		top3.setTargetLevel( city );
		query.addFilter( top3 );

		// the members on the row edge, and the sum of amounts per region and city
		DimLevel[] levels = { new DimLevel( "customer", "region" ), new DimLevel( "customer", "city" ) };
		AggregationDefinition[] aggregations = {
				new AggregationDefinition( levels, new int[]{ 0, 0 }, null ),
				new AggregationDefinition( levels, new int[]{ 0, 0 }, new AggregationFunctionDefinition[]{ new AggregationFunctionDefinition( "total", "amount", "SUM" ) } ) };
		DataEngineContext context = DataEngineContext.newInstance( DataEngineContext.DIRECT_PRESENTATION, null, null, null );
		DataEngineImpl engine = (DataEngineImpl) DataEngine.newDataEngine( context );
		IAggregationResultSet sums = execute( cube, query, aggregations, engine.getSession( ), context )[1];
		for ( int i = 0; i < sums.length( ); i++ )
		{
			sums.seek( i );
			System.out.println( sums.getLevelKeyValue( 0 )[0] + " / " + sums.getLevelKeyValue( 1 )[0]
					+ ": total " + sums.getAggregationValue( sums.getAggregationIndex( "total" ) ) );
		}
		engine.shutdown( );
		LinkedDataModelCacheServer.getInstance( ).deregister( "sales-mart" );
		reader.close( );
	}

	/**
	 * Runs the aggregations with the query's filters, the way BIRT's cube query executor runs them
	 * on a stored cube.
	 */
	public static IAggregationResultSet[] execute( VirtualCube cube, ICubeQueryDefinition query,
			AggregationDefinition[] aggregations, DataEngineSession session, DataEngineContext context )
			throws Exception
	{
		CubeQueryExecutor executor = new CubeQueryExecutor( null, query, session, session.getSharedScope( ), context );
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
	 * The cube over rows of region, city, year and amount: dimension customer (region, city) and
	 * time (year), measure amount.
	 */
	public static VirtualCube createCube( LinkedDataResultIterator facts ) throws Exception
	{
		IDimension customer = new VirtualDimension( "customer",
				new VirtualHierarchy( "customer", new ILevel[]{ level( "region", DataType.STRING_TYPE ), level( "city", DataType.STRING_TYPE ) } ),
				false );
		IDimension time = new VirtualDimension( "time",
				new VirtualHierarchy( "time", new ILevel[]{ level( "year", DataType.INTEGER_TYPE ) } ),
				false );
		return new VirtualCube( "sales",
				facts,
				new IDimension[]{ customer, time },
				new int[][][]{ { { 0 }, { 1 } }, { { 2 } } },
				new int[][][]{ { {}, {} }, { {} } },
				new MeasureInfo[]{ new MeasureInfo( "amount", DataType.DOUBLE_TYPE ) },
				new int[]{ 3 } );
	}

	private static ILevel level( String name, int type ) throws Exception
	{
		return new Level( null, new LevelDefinition( name, new String[]{ name }, new String[0] ), new int[]{ type }, new int[0], 0, null );
	}

	/**
	 * Saves the data sets orders and customers in the column store of a data mart: 10 orders of 6
	 * customers in 2015 and 2016.
	 */
	private static void generate( File file ) throws Exception
	{
		FileArchiveWriter writer = new FileArchiveWriter( file.getPath( ) );
		DataEngineContext context = DataEngineContext.newInstance( DataEngineContext.MODE_GENERATION, null, null, writer );
		context.setDataEngineOption( IDataEngineContext.GENERATION_OPTION_DATAMAT );
		DataEngine engine = DataEngine.newDataEngine( context );
		engine.defineDataSource( new ScriptDataSourceDesign( "src" ) );
		generate( engine, "orders", new String[]{ "id", "customer", "year", "amount" }, new int[]{
				DataType.INTEGER_TYPE, DataType.STRING_TYPE, DataType.INTEGER_TYPE, DataType.DOUBLE_TYPE
		}, "[[0, 'c0', 2015, 10], [1, 'c0', 2016, 20], [2, 'c0', 2016, 6], [3, 'c1', 2016, 30], [4, 'c1', 2015, 7],"
				+ " [5, 'c2', 2016, 40], [6, 'c3', 2016, 25], [7, 'c3', 2015, 8], [8, 'c4', 2016, 12], [9, 'c5', 2016, 3]]" );
		generate( engine, "customers", new String[]{ "cid", "region", "city" }, new int[]{
				DataType.STRING_TYPE, DataType.STRING_TYPE, DataType.STRING_TYPE
		}, "[['c0', 'Europe', 'Oslo'], ['c1', 'Europe', 'Rome'], ['c2', 'Asia', 'Delhi'], ['c3', 'Asia', 'Tokyo'],"
				+ " ['c4', 'America', 'Lima'], ['c5', 'America', 'Quito']]" );
		engine.shutdown( );
		writer.finish( );
	}

	private static void generate( DataEngine engine, String name, String[] columns, int[] types, String rows )
			throws Exception
	{
		ScriptDataSetDesign dataSet = new ScriptDataSetDesign( name, "src" );
		QueryDefinition query = new QueryDefinition( );
		query.setDataSetName( name );
		String fetch = "if ( i >= values.length ) return false;";
		for ( int i = 0; i < columns.length; i++ )
		{
			org.eclipse.birt.data.engine.api.querydefn.ColumnDefinition column = new org.eclipse.birt.data.engine.api.querydefn.ColumnDefinition( columns[i] );
			column.setDataType( types[i] );
			column.setColumnPosition( i + 1 );
			dataSet.addResultSetHint( column );
			query.addBinding( new Binding( columns[i], new ScriptExpression( "dataSetRow[\"" + columns[i] + "\"]" ) ) );
			fetch += " row." + columns[i] + " = values[i][" + i + "];";
		}
		dataSet.setOpenScript( "i = 0; values = " + rows + ";" );
		dataSet.setFetchScript( fetch + " i++; return true;" );
		engine.defineDataSet( dataSet );
		IQueryResults results = engine.prepare( query, new HashMap<String, Object>( ) ).execute( null );
		results.getResultIterator( ).close( );
		results.close( );
	}
}
