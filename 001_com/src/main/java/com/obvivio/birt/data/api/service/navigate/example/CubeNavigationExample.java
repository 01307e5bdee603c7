/*
 * Drives one shared DataEngineImpl in generation mode through three steps: building a cube,
 * querying it and describing a script data set, all into one FileArchiveWriter. It then reopens
 * the same file with a FileArchiveReader to read the cube back in three ways. The steps must run
 * in this order: the cube is saved and the writer finished before the reader opens the path, and
 * the reader stays open until the fetcher and the ACL view are done. Rows feeds fixed arrays to
 * the materializer, printMeta walks dimension, level, key and attribute meta data, and printTable
 * prints any ITableNavigator as tab-separated lines.
 */
package com.obvivio.birt.data.api.service.navigate.example;

import com.obvivio.birt.data.api.CubeMetaQuery;
import com.obvivio.birt.data.api.DataSetMetaQuery;
import com.obvivio.birt.data.api.service.navigate.ITableNavigator;
import com.obvivio.birt.data.api.service.navigate.cube.CubeDataFetcher;
import com.obvivio.birt.data.api.service.navigate.cube.ICubeData;
import com.obvivio.birt.data.api.service.navigate.cube.ICubeMeta;
import com.obvivio.birt.data.api.service.navigate.cube.ICubeResults;
import com.obvivio.birt.data.api.service.navigate.cube.IDimensionMeta;
import com.obvivio.birt.data.api.service.navigate.cube.ILevelAttributeMeta;
import com.obvivio.birt.data.api.service.navigate.cube.ILevelKeyMeta;
import com.obvivio.birt.data.api.service.navigate.cube.ILevelMeta;
import com.obvivio.birt.data.api.service.navigate.cube.IMeasureMeta;
import com.obvivio.birt.data.api.service.navigate.cube.SecuredCubeMeta;
import com.obvivio.birt.data.impl.datamart.CubeMetaACLHolder;
import com.obvivio.birt.data.impl.datamart.DimensionACLHolder;
import com.obvivio.birt.data.impl.datamart.LevelACLHolder;
import com.obvivio.birt.data.impl.service.navigate.cube.CubeResults;
import com.obvivio.birt.data.impl.service.navigate.cube.PreparedCubeMetaQuery;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.birt.core.archive.FileArchiveReader;
import org.eclipse.birt.core.archive.FileArchiveWriter;
import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.core.framework.PlatformConfig;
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
import org.eclipse.birt.data.engine.olap.api.query.IEdgeDefinition;
import org.eclipse.birt.data.engine.olap.data.api.CubeQueryExecutorHelper;
import org.eclipse.birt.data.engine.olap.data.api.cube.CubeMaterializer;
import org.eclipse.birt.data.engine.olap.data.api.cube.IDatasetIterator;
import org.eclipse.birt.data.engine.olap.data.api.cube.IDimension;
import org.eclipse.birt.data.engine.olap.data.api.cube.ILevelDefn;
import org.eclipse.birt.data.engine.olap.data.document.CubeRADocumentManagerFactory;
import org.eclipse.birt.data.engine.olap.data.impl.dimension.LevelDefinition;
import org.eclipse.birt.data.engine.olap.impl.query.CubeQueryDefinition;
import org.eclipse.birt.data.engine.olap.impl.query.PreparedCubeQuery;

/**
 * Builds the cube "Sales" (dimension Geo with levels Country and City, measure Amount) with BIRT's
 * cube materializer into a report document, then reads its meta data and fact rows back, flattens
 * the rows of a cube query with a per-country sum, runs the meta-data-only query and shows the
 * meta data as seen by a user whose ACL hides the level City; a data set meta query lists the
 * columns of a script data set it binds by itself.
 * Argument: the report document file to write (default: a temporary file).
 */
public class CubeNavigationExample
{
	public static void main( String[] args ) throws Exception
	{
		Platform.startup( new PlatformConfig( ) );
		// Without an argument a fresh temporary file takes the document, so each such run writes a
		// new one.
		File doc = args.length > 0 ? new File( args[0] ) : File.createTempFile( "cube", ".rptdocument" );

		// 1. a generation engine builds the cube and saves it into the report document
		FileArchiveWriter writer = new FileArchiveWriter( doc.getPath( ) );
		// The engine built on this context is the one buildCube names its document manager after,
		// and the one CubeResults and the data set meta query run on later.
		DataEngineContext context = DataEngineContext.newInstance( DataEngineContext.MODE_GENERATION, null, null, writer );
		DataEngineImpl engine = new DataEngineImpl( context );
		buildCube( engine, writer );

		// 2. a cube query over the engine's cube, flattened into rows
		CubeQueryDefinition query = new CubeQueryDefinition( "Sales" );
		IEdgeDefinition rows = query.createEdge( ICubeQueryDefinition.ROW_EDGE );
		rows.createDimension( "Geo" ).createHierarchy( "Geo" ).createLevel( "Country" );
		query.createMeasure( "Amount" );
		query.addBinding( new Binding( "country", new ScriptExpression( "dimension[\"Geo\"][\"Country\"]" ) ) );
		// The country binding exposes the level value, while this binding sums Amount per Country;
		// with the facts from buildCube the rows come out as DE 15.0 (10.0 + 5.0) and FR 20.0.
		Binding sum = new Binding( "amount", new ScriptExpression( "measure[\"Amount\"]" ) );
		sum.setAggrFunction( "SUM" );
		sum.addAggregateOn( "dimension[\"Geo\"][\"Country\"]" );
		query.addBinding( sum );
		Map appContext = new HashMap( );
		// The cast is needed because CubeResults takes the prepared cube query itself; the same
		// appContext map goes to prepare and to CubeResults.
		PreparedCubeQuery prepared = (PreparedCubeQuery) engine.prepare( query, appContext );
		// CubeResults gets the engine's session, its shared scope and the generation context, so
		// it reads the cube that this engine's materializer built.
		CubeResults results = new CubeResults( null, prepared, engine.getSession( ),
				engine.getSession( ).getSharedScope( ), context, appContext );
		System.out.println( "== flattened rows of the cube query" );
		printTable( results.getFactTable( ) );
		// printTable has already closed the fact table navigator; the results object is closed
		// separately here.
		results.close( );

		// 3. a data set meta query binds every column of its data set by itself
		ScriptDataSetDesign dataSet = new ScriptDataSetDesign( "Orders" );
		dataSet.setDataSource( "Script" );
		dataSet.addResultSetHint( new ColumnDefinition( "Country" ) );
		ColumnDefinition amount = new ColumnDefinition( "Amount" );
		amount.setDataType( DataType.DOUBLE_TYPE );
		dataSet.addResultSetHint( amount );
		dataSet.setOpenScript( "i = 0;" );
		// Traced: i starts at 0, the first call sets DE and Amount 10 * 1 = 10 with i now 1, the
		// second sets FR and 20 with i now 2, and the third returns false, so the set has two
		// rows.
		dataSet.setFetchScript( "if (i == 2) return false; row.Country = ['DE', 'FR'][i]; row.Amount = 10 * ++i; return true;" );
		engine.defineDataSource( new ScriptDataSourceDesign( "Script" ) );
		engine.defineDataSet( dataSet );
		DataSetMetaQuery dataSetQuery = new DataSetMetaQuery( );
		dataSetQuery.setDataSetName( "Orders" );
		// execute gets no outer results, and only the iterator's result meta data is read.
		IResultMetaData columns = engine.prepare( dataSetQuery, appContext ).execute( null ).getResultIterator( ).getResultMetaData( );
		System.out.println( "== columns of the data set meta query" );
		// IResultMetaData numbers its columns from 1, hence the loop runs to getColumnCount
		// inclusive.
		for ( int i = 1; i <= columns.getColumnCount( ); i++ )
			System.out.println( columns.getColumnName( i ) + " type " + columns.getColumnType( i ) );

		// Finishing the writer comes after every step that uses the generation engine and before
		// the reader below opens the same path.
		writer.finish( );

		// 4. meta data and fact rows read back from the document
		FileArchiveReader reader = new FileArchiveReader( doc.getPath( ) );
		// The fetcher reads cubes through this reader and is released at the end, before the
		// reader is closed.
		CubeDataFetcher fetcher = new CubeDataFetcher( reader );
		ICubeData cubeData = fetcher.getCubeData( "Sales" );
		System.out.println( "== meta data" );
		printMeta( cubeData.getMeta( ) );
		System.out.println( "== fact rows" );
		printTable( cubeData.getFactTable( ) );

		// 5. the meta-data-only query
		ICubeResults metaResults = (ICubeResults) new PreparedCubeMetaQuery( new CubeMetaQuery( "Sales" ),
				cubeData.getMeta( ) ).execute( null );
		System.out.println( "== meta-data-only query: measures" );
		for ( IMeasureMeta measure : metaResults.getMeta( ).getMeasures( ) )
			System.out.println( measure.getName( ) );

		// 6. the meta data as seen by user ACL 1, where the level City needs ACL 2
		CubeMetaACLHolder acl = new CubeMetaACLHolder( Collections.<Integer>emptyList( ), "Sales" );
		DimensionACLHolder geoAcl = new DimensionACLHolder( Collections.<Integer>emptyList( ), "Geo" );
		geoAcl.addLevel( new LevelACLHolder( Arrays.asList( 2 ), "City" ) );
		acl.addDimension( geoAcl );
		System.out.println( "== meta data for user ACL [1]" );
		// The cube is loaded straight from the reader through its own RA document manager named
		// Sales, not through the fetcher, and SecuredCubeMeta combines it with the user list [1]
		// and the holders above.
		printMeta( new SecuredCubeMeta( "Sales",
				CubeQueryExecutorHelper.loadCube( "Sales",
						CubeRADocumentManagerFactory.createRADocumentManager( "Sales", reader ),
						new StopSign( ) ),
				Arrays.asList( 1 ), acl ) );

		// Shutdown runs in reverse order of use: the fetcher before the reader it reads from, and
		// the engine before the platform started first.
		fetcher.release( );
		reader.close( );
		engine.shutdown( );
		Platform.shutdown( );
	}

	private static void buildCube( DataEngineImpl engine, FileArchiveWriter writer ) throws Exception
	{
		// the document manager is named after the engine, where CubeResults looks it up
		CubeMaterializer materializer = new CubeMaterializer( engine, String.valueOf( engine.hashCode( ) ) );
		String[] geoColumns = { "Country", "City" };
		// Three Geo members: DE has two cities and FR one; each row's values follow the order of
		// geoColumns.
		Object[][] geoRows = { { "DE", "Berlin" }, { "DE", "Munich" }, { "FR", "Paris" } };
		// Each level is keyed by the one column of the same name with no attribute columns (null),
		// and Country is listed before City in the hierarchy.
		ILevelDefn[] levels = {
				new LevelDefinition( "Country", new String[]{ "Country" }, null ),
				new LevelDefinition( "City", new String[]{ "City" }, null ) };
		IDimension geo = materializer.createDimension( "Geo", materializer.createHierarchy( "Geo", "Geo",
				new Rows( geoColumns, new int[]{ DataType.STRING_TYPE, DataType.STRING_TYPE }, geoRows ),
				levels, new StopSign( ) ) );
		String[] factColumns = { "Country", "City", "Amount" };
		// One fact per city; Munich's row comes last, so the DE total of 15.0 adds rows that are
		// not adjacent.
		Object[][] factRows = { { "DE", "Berlin", 10.0 }, { "FR", "Paris", 20.0 }, { "DE", "Munich", 5.0 } };
		// The String[][] holds, for each entry of the IDimension array, the fact columns that join
		// to it, so Geo matches on Country and City; Amount is the only measure.
		materializer.createCube( "Sales", new String[][]{ { "Country", "City" } }, new IDimension[]{ geo },
				new Rows( factColumns, new int[]{ DataType.STRING_TYPE, DataType.STRING_TYPE, DataType.DOUBLE_TYPE }, factRows ),
				new String[]{ "Amount" }, new StopSign( ) );
		// Saving under the name Sales is what CubeDataFetcher and loadCube in main look up after
		// the writer is finished.
		materializer.saveCubeToReportDocument( "Sales", writer, new StopSign( ) );
	}

	private static void printMeta( ICubeMeta meta )
	{
		for ( IDimensionMeta dimension : meta.getDimensions( ) )
			for ( ILevelMeta level : dimension.getLevels( ) )
			{
				for ( ILevelKeyMeta key : level.getKeys( ) )
					System.out.println( "key " + key.getNativeName( ) + " type " + key.getType( ) );
				for ( ILevelAttributeMeta attribute : level.getAttributes( ) )
					System.out.println( "attribute " + attribute.getNativeName( ) + " type " + attribute.getType( ) );
			}
		for ( IMeasureMeta measure : meta.getMeasures( ) )
			System.out.println( "measure " + measure.getNativeName( ) + " type " + measure.getType( ) );
		for ( IMeasureMeta measure : meta.getCalculatedMeasure( ) )
			System.out.println( "calculated measure " + measure.getNativeName( ) + " type " + measure.getType( ) );
	}

	private static void printTable( ITableNavigator table ) throws BirtException
	{
		StringBuilder line = new StringBuilder( );
		// Navigator meta numbers columns from 0, unlike IResultMetaData in main; the header is
		// printed once before any row.
		for ( int i = 0; i < table.getMeta( ).getColumnCount( ); i++ )
			line.append( i > 0 ? "\t" : "" ).append( table.getMeta( ).getColumnName( i ) );
		System.out.println( line );
		// next() is called before the first getValue, so an empty table prints only the header.
		while ( table.next( ) )
		{
			// One builder is reused for every row by clearing it.
			line.setLength( 0 );
			for ( int i = 0; i < table.getMeta( ).getColumnCount( ); i++ )
				line.append( i > 0 ? "\t" : "" ).append( table.getValue( i ) );
			System.out.println( line );
		}
		// The table is closed here, so a caller must not read from it after printTable returns.
		table.close( );
	}

	/**
	 * The rows handed to the cube materializer.
	 */
	public static class Rows implements IDatasetIterator
	{
		private String[] columns;
		private int[] types;
		private Object[][] rows;
		/**
		 * Starts before the first row so the first next() moves to row 0; getValue before any
		 * next() would index -1 and throw.
		 */
		private int index = -1;

		public Rows( String[] columns, int[] types, Object[][] rows )
		{
			this.columns = columns;
			this.types = types;
			this.rows = rows;
		}

		public int getFieldIndex( String name )
		{
			// Linear lookup; an unknown name gives -1, and getFieldType's array access with -1
			// then throws ArrayIndexOutOfBoundsException.
			return Arrays.asList( columns ).indexOf( name );
		}

		public int getFieldType( String name )
		{
			return types[getFieldIndex( name )];
		}

		public boolean next( )
		{
			// For three rows next() returns true at indexes 0, 1 and 2 and false at 3; index keeps
			// growing on later calls, so it stays false.
			return ++index < rows.length;
		}

		public Object getValue( int fieldIndex )
		{
			return rows[index][fieldIndex];
		}

		/**
		 * Nothing to release, since the rows are plain arrays held by reference.
		 */
		public void close( )
		{
		}
	}
}
