package com.obvivio.birt.data.storage.column.example;

import com.obvivio.birt.data.api.IDataContext;
import com.obvivio.birt.data.api.IDataEngineContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.archive.FileArchiveReader;
import org.eclipse.birt.core.archive.FileArchiveWriter;
import org.eclipse.birt.core.archive.IDocArchiveReader;
import org.eclipse.birt.core.archive.IDocArchiveWriter;
import org.eclipse.birt.core.archive.compound.ArchiveFile;
import org.eclipse.birt.core.archive.compound.ArchiveReader;
import org.eclipse.birt.core.archive.compound.ArchiveWriter;
import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.core.framework.PlatformConfig;
import org.eclipse.birt.data.engine.api.DataEngine;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IQueryResults;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.ColumnDefinition;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptDataSetDesign;
import org.eclipse.birt.data.engine.api.querydefn.ScriptDataSourceDesign;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.executor.ResultClass;
import org.eclipse.birt.data.engine.impl.document.QueryResultInfo;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;
import org.eclipse.birt.data.engine.impl.document.viewing.IDataSetResultSet;
import org.eclipse.birt.data.engine.odi.IResultClass;
import org.eclipse.birt.data.engine.odi.IResultObject;
import org.eclipse.birt.data.engine.storage.DataSetStore;
import org.eclipse.birt.data.engine.storage.IDataSetReader;

/**
 * Generates the data mart data set "sales" (name, qty, amount, day) from a script data set into
 * an archive file, appends more rows to it by an incremental update, then reopens the archive in
 * presentation mode and prints the stored rows and their count.
 * Argument: the archive file to write (default: a temporary file).
 */
public class DataMartExample
{
	public static final String[] COLUMNS = { "name", "qty", "amount", "day" };

	public static void main( String[] args ) throws Exception
	{
		Platform.startup( new PlatformConfig( ) );
		File file = args.length > 0 ? new File( args[0] ) : File.createTempFile( "datamart", ".rptdocument" );

		// 1. generation: rows 0..4
		FileArchiveWriter writer = new FileArchiveWriter( file.getPath( ) );
		// No reader: a fresh generation writes the five rows 0..4.
		generate( null, writer, IDataEngineContext.GENERATION_OPTION_DATAMAT, createDataSet( 0, 5 ) );
		// Finishing closes the archive so step 2 can reopen the file.
		writer.finish( );

		// 2. incremental update: rows 5..7 appended
		ArchiveFile archive = new ArchiveFile( file.getPath( ), "rw+" );
		ArchiveWriter updater = new ArchiveWriter( archive );
		generate( new ArchiveReader( archive ), updater, IDataEngineContext.INCREMENTAL_UPDATE_OPTION_DATAMAT, createDataSet( 5, 8 ) );
		updater.finish( );

		// 3. presentation: the stored rows read back
		FileArchiveReader reader = new FileArchiveReader( file.getPath( ) );
		List<Object[]> rows = read( reader );
		reader.close( );
		for ( Object[] row : rows )
			System.out.println( Arrays.toString( row ) );
		System.out.println( rows.size( ) + " rows" );
	}

	/**
	 * The script data set "sales" giving rows from..to-1.
	 */
	public static ScriptDataSetDesign createDataSet( int from, int to )
	{
		ScriptDataSetDesign dataSet = new ScriptDataSetDesign( "sales", "src" );
		// Types are in the order of COLUMNS, and column positions are 1-based.
		int[] types = { DataType.STRING_TYPE, DataType.INTEGER_TYPE, DataType.DECIMAL_TYPE, DataType.DATE_TYPE };
		for ( int i = 0; i < COLUMNS.length; i++ )
		{
			ColumnDefinition column = new ColumnDefinition( COLUMNS[i] );
			column.setDataType( types[i] );
			column.setColumnPosition( i + 1 );
			dataSet.addResultSetHint( column );
		}
		// The counter i is shared by the open and fetch scripts. Names cycle every three rows,
		// e.g. i = 4 gives Oslo, qty 4, amount 5.0.
		dataSet.setOpenScript( "i = " + from + "; names = ['Rome', 'Oslo', 'Lima'];" );
		// Returns false once i reaches to, so the rows are from..to-1, one day apart.
		dataSet.setFetchScript( "if ( i >= " + to + " ) return false;"
				+ " row.name = names[i % 3]; row.qty = i; row.amount = i * 1.25;"
				+ " row.day = new Date( 2026, 0, 1 + i ); i++; return true;" );
		return dataSet;
	}

	/**
	 * Runs a query over the data set in generation mode with a data mart engine option, which
	 * saves the data set into the archive.
	 */
	public static void generate( IDocArchiveReader reader, IDocArchiveWriter writer, int option,
			ScriptDataSetDesign dataSet ) throws Exception
	{
		DataEngineContext context = DataEngineContext.newInstance( DataEngineContext.MODE_GENERATION, null, reader, writer );
		// The option decides whether the data set is saved fresh or appended to what the reader
		// holds.
		context.setDataEngineOption( option );
		DataEngine engine = DataEngine.newDataEngine( context );
		engine.defineDataSource( new ScriptDataSourceDesign( "src" ) );
		engine.defineDataSet( dataSet );

		QueryDefinition query = new QueryDefinition( );
		query.setDataSetName( dataSet.getName( ) );
		for ( String column : COLUMNS )
			query.addBinding( new Binding( column, new ScriptExpression( "dataSetRow[\"" + column + "\"]" ) ) );
		IQueryResults results = engine.prepare( query, new HashMap<String, Object>( ) ).execute( null );
		// The rows are not walked here; getting the iterator is what runs the query.
		results.getResultIterator( ).close( );
		results.close( );
		engine.shutdown( );
	}

	/**
	 * Reads the stored rows of "sales" in presentation mode through the engine's data set store.
	 */
	public static List<Object[]> read( IDocArchiveReader reader ) throws Exception
	{
		DataEngineContext context = DataEngineContext.newInstance( DataEngineContext.MODE_PRESENTATION, null, reader, null );
		// The same stream path the linked data set query uses for each original data set.
		StreamManager manager = new StreamManager( context, new QueryResultInfo( "DataEngine/DataSets/sales", null, 0 ) );
		// The metadata stream gives the column names and types the reader needs.
		IResultClass resultClass = new ResultClass( manager.getInStream( DataEngineContext.DATASET_META_STREAM,
				StreamManager.ROOT_STREAM,
				StreamManager.SELF_SCOPE ), manager.getVersion( ) );
		// the data context in the app context selects the column store reader
		Map<String, Object> appContext = new HashMap<String, Object>( );
		appContext.put( IDataContext.APP_KEY, IDataContext.APP_KEY );
		IDataSetReader dataSetReader = DataSetStore.createReader( manager, resultClass, false, appContext );
		IDataSetResultSet resultSet = dataSetReader.load( null );
		List<Object[]> rows = new ArrayList<Object[]>( );
		IResultObject row;
		while ( ( row = resultSet.next( ) ) != null )
		{
			Object[] values = new Object[resultClass.getFieldCount( )];
			for ( int i = 0; i < values.length; i++ )
				values[i] = row.getFieldValue( i + 1 );
			rows.add( values );
		}
		// The result set is closed before the reader it came from.
		resultSet.close( );
		dataSetReader.close( );
		return rows;
	}
}
