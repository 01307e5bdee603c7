package com.obvivio.birt.data.linkeddatamodel.example;

import com.obvivio.birt.data.api.Security;
import com.obvivio.birt.data.impl.datamart.SecuredDataMartStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.birt.core.archive.FileArchiveReader;
import org.eclipse.birt.core.archive.FileArchiveWriter;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.core.framework.PlatformConfig;
import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.data.engine.api.DataEngine;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IResultIterator;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.core.DataException;

/**
 * Runs a query over the linked data set "sales" of LinkedDataSetQueryExample (orders grouped by
 * the region of their customer, with the sum of each region and a computed binding that reads
 * dataSetRow and row) in the generation of a report document, which saves its rows there, and
 * prints them; then opens the document in presentation mode, where the same query given the
 * result ID reads the rows back without the data mart, and prints them again.
 * Arguments: the data mart file and the report document file to write (default: temporary files).
 */
public class LinkedDataSetDocumentExample
{
	public static void main( String[] args ) throws Exception
	{
		Platform.startup( new PlatformConfig( ) );
		// The data mart file is read by the query and the document file is written by generation,
		// so they must be two different files.
		File dataMart = args.length > 0 ? new File( args[0] ) : File.createTempFile( "sales", ".rptdocument" );
		File document = args.length > 1 ? new File( args[1] ) : File.createTempFile( "report", ".rptdocument" );
		// Writes the orders and customers that the linked data set "sales" reads. This must happen
		// before generate opens the file.
		LinkedDataSetQueryExample.generate( dataMart );

		List<String> rows = new ArrayList<String>( );
		// The returned ID is the only key to the saved rows, and present needs it.
		String id = generate( dataMart, document, rows );
		print( "generation:", rows );
		// Opened only after generate has called finish on the writer of this file.
		FileArchiveReader reader = new FileArchiveReader( document.getPath( ) );
		print( "presentation of result " + id + ":", lines( present( reader, id ) ) );
		reader.close( );
	}

	/**
	 * The query runs in the generation of the document and its rows are added to the lines given;
	 * returns its result ID.
	 */
	public static String generate( File dataMart, File document, List<String> lines ) throws Exception
	{
		SecuredDataMartStorage storage = LinkedDataSetQueryExample.open( dataMart );
		FileArchiveWriter writer = new FileArchiveWriter( document.getPath( ) );
		// With all three ACLs, neither East nor the amounts are hidden from the rows saved in the
		// document.
		IResultIterator rows = LinkedDataSetQueryExample.execute( storage,
				new Security( "all,east,finance" ),
				query( ),
				DataEngineContext.newInstance( DataEngineContext.MODE_GENERATION, new ScriptContext( ), null, writer, null ) );
		// Read before the results are closed.
		String id = rows.getQueryResults( ).getID( );
		lines.addAll( lines( rows ) );
		// Order: results, then writer, then data mart.
		rows.getQueryResults( ).close( );
		writer.finish( );
		storage.close( );
		return id;
	}

	/**
	 * The same query in presentation mode: the linked data set is defined but no data mart is
	 * given, the rows and their group levels come from the document.
	 */
	public static IResultIterator present( FileArchiveReader reader, String id ) throws Exception
	{
		DataEngine engine = DataEngine.newDataEngine( DataEngineContext.newInstance( DataEngineContext.MODE_PRESENTATION,
				new ScriptContext( ),
				reader,
				null,
				null ) );
		engine.defineDataSet( LinkedDataSetQueryExample.createDesign( ) );
		QueryDefinition query = query( );
		// With the result ID, the engine takes the rows and group levels from the document. The
		// empty application context therefore needs no data mart or user.
		query.setQueryResultsID( id );
		return engine.prepare( query, new HashMap<String, Object>( ) ).execute( null ).getResultIterator( );
	}

	public static QueryDefinition query( ) throws DataException
	{
		QueryDefinition query = new QueryDefinition( );
		query.setDataSetName( "sales" );
		query.addBinding( new Binding( "region", new ScriptExpression( "dataSetRow[\"region\"]" ) ) );
		query.addBinding( new Binding( "customer", new ScriptExpression( "dataSetRow[\"customer\"]" ) ) );
		query.addBinding( new Binding( "amount", new ScriptExpression( "dataSetRow[\"amount\"]" ) ) );
		// "row" reads the binding "customer" and "dataSetRow" reads the data set column, e.g.
		// customer c1 with amount 50 gives "c1 x2 = 100".
		query.addBinding( new Binding( "label", new ScriptExpression( "row[\"customer\"] + \" x2 = \" + dataSetRow[\"amount\"] * 2" ) ) );
		// Unlike LinkedDataSetQueryExample.query, the group keeps its default sort, and this query
		// has no filter and no count.
		LinkedDataSetQueryExample.groupByRegion( query );
		return query;
	}

	/**
	 * Reads the rows and closes the iterator.
	 */
	public static List<String> lines( IResultIterator rows ) throws Exception
	{
		List<String> lines = new ArrayList<String>( );
		// "total" is the sum of the region's group, repeated on every row of that group.
		while ( rows.next( ) )
			lines.add( rows.getValue( "region" ) + " " + rows.getValue( "customer" ) + " " + rows.getValue( "amount" ) + " ["
					+ rows.getValue( "label" ) + "] total " + rows.getValue( "total" ) );
		rows.close( );
		return lines;
	}

	private static void print( String title, List<String> lines )
	{
		System.out.println( title );
		for ( String line : lines )
			System.out.println( "  " + line );
	}
}
