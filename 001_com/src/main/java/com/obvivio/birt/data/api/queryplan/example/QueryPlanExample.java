/*
 * Runs one grouped, filtered and sorted query end to end and checks that the query plan it leaves
 * behind survives a write-parse-write round trip. main builds the engine through newEngine and the
 * application context through appContext, which carries the DefaultQueryVisitor whose plan main
 * reads after the run. The platform must be started before the engine is made and shut down last,
 * after the plan has been written. The plan is serialised twice because each QueryPlanWriter.write
 * result is an InputStream that read consumes.
 */
package com.obvivio.birt.data.api.queryplan.example;

import com.obvivio.birt.data.api.IDataContext;
import com.obvivio.birt.data.api.IDataMartRepository;
import com.obvivio.birt.data.api.ISecurity;
import com.obvivio.birt.data.api.queryplan.DefaultQueryVisitor;
import com.obvivio.birt.data.api.queryplan.IQueryVisitor;
import com.obvivio.birt.data.api.queryplan.QueryPlanParser;
import com.obvivio.birt.data.api.queryplan.QueryPlanWriter;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.core.framework.PlatformConfig;
import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.data.engine.api.DataEngine;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.api.IResultIterator;
import org.eclipse.birt.data.engine.api.ISortDefinition;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.ConditionalExpression;
import org.eclipse.birt.data.engine.api.querydefn.FilterDefinition;
import org.eclipse.birt.data.engine.api.querydefn.GroupDefinition;
import org.eclipse.birt.data.engine.api.querydefn.OdaDataSetDesign;
import org.eclipse.birt.data.engine.api.querydefn.OdaDataSourceDesign;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.api.querydefn.SortDefinition;

/**
 * Records the query plan while BIRT's data engine runs a query over the ODA flat file driver,
 * prints it as XML, parses it back and tells whether the parsed plan writes the same XML.
 * Argument: the folder of a CSV file sales.csv (header line, type line, rows); without one, a
 * small file is written to a temporary folder.
 */
public class QueryPlanExample
{
	public static void main( String[] args ) throws Exception
	{
		// When no folder is given, the sample file written to the temp folder has the header line
		// and type line that newEngine's INCLCOLUMNNAME and INCLTYPELINE settings expect, then
		// four rows.
		File home = args.length > 0 ? new File( args[0] ) : Files.createTempDirectory( "queryplan" ).toFile( );
		if ( args.length == 0 )
			Files.write( new File( home, "sales.csv" ).toPath( ),
					"COUNTRY,AMOUNT\nSTRING,INT\nDE,10\nFR,20\nDE,5\nIT,1\n".getBytes( StandardCharsets.UTF_8 ) );

		DefaultQueryVisitor visitor = new DefaultQueryVisitor( );
		// No data mart repository or security is needed here, so both are passed as null.
		Map<String, Object> appContext = appContext( visitor, null, null );

		Platform.startup( new PlatformConfig( ) );
		DataEngine engine = newEngine( home );

		QueryDefinition query = new QueryDefinition( );
		query.setName( "SalesByCountry" );
		query.setDataSetName( "Sales" );
		query.addBinding( new Binding( "COUNTRY", new ScriptExpression( "dataSetRow[\"COUNTRY\"]" ) ) );
		query.addBinding( new Binding( "AMOUNT", new ScriptExpression( "dataSetRow[\"AMOUNT\"]" ) ) );
		GroupDefinition group = new GroupDefinition( "byCountry" );
		group.setKeyExpression( "row[\"COUNTRY\"]" );
		query.addGroup( group );
		Binding total = new Binding( "TOTAL", new ScriptExpression( "dataSetRow[\"AMOUNT\"]" ) );
		total.setAggrFunction( "SUM" );
		total.addAggregateOn( "byCountry" );
		query.addBinding( total );
		// With the sample file this keeps DE 10, FR 20 and DE 5 and drops IT 1, since 1 > 1 is
		// false.
		query.addFilter( new FilterDefinition( new ConditionalExpression( "row[\"AMOUNT\"]",
				IConditionalExpression.OP_GT, "1" ) ) );
		SortDefinition sort = new SortDefinition( );
		sort.setExpression( "row[\"AMOUNT\"]" );
		sort.setSortDirection( ISortDefinition.SORT_DESC );
		query.addSort( sort );

		// appContext goes to prepare so the engine can reach the data context; execute takes null
		// because this query has no outer query results.
		IResultIterator rows = engine.prepare( query, appContext ).execute( null ).getResultIterator( );
		while ( rows.next( ) )
			System.out.println( rows.getValue( "COUNTRY" ) + " " + rows.getValue( "AMOUNT" ) + " total " + rows.getValue( "TOTAL" ) );
		// The iterator is closed and the engine shut down before the plan is read, so the plan
		// written below is the one left after the run.
		rows.close( );
		engine.shutdown( );

		String xml = read( QueryPlanWriter.write( visitor.getQueryPlan( ) ) );
		System.out.println( xml );
		// The plan is written a second time here because the stream from the first write was used
		// up by read; the XML the parsed copy writes is compared as text with the first.
		String again = read( QueryPlanWriter.write( QueryPlanParser.parse( QueryPlanWriter.write( visitor.getQueryPlan( ) ) ) ) );
		System.out.println( "parsed back, written again: " + ( xml.equals( again ) ? "same XML" : "different XML" ) );
		Platform.shutdown( );
	}

	/**
	 * An engine that knows the data set "Sales" over the file sales.csv of the folder given, read
	 * by the ODA flat file driver.
	 */
	public static DataEngine newEngine( File home ) throws Exception
	{
		DataEngine engine = DataEngine.newDataEngine( DataEngineContext.newInstance(
				DataEngineContext.DIRECT_PRESENTATION, new ScriptContext( ), null, null, null ) );
		OdaDataSourceDesign source = new OdaDataSourceDesign( "Files" );
		source.setExtensionID( "org.eclipse.datatools.connectivity.oda.flatfile" );
		source.addPublicProperty( "HOME", home.getAbsolutePath( ) );
		source.addPublicProperty( "INCLCOLUMNNAME", "YES" );
		source.addPublicProperty( "INCLTYPELINE", "YES" );
		source.addPublicProperty( "DELIMTYPE", "COMMA" );
		engine.defineDataSource( source );
		OdaDataSetDesign dataSet = new OdaDataSetDesign( "Sales" );
		dataSet.setDataSource( "Files" );
		dataSet.setExtensionID( "org.eclipse.datatools.connectivity.oda.flatfile.dataSet" );
		dataSet.setQueryText( "select COUNTRY, AMOUNT from sales.csv" );
		engine.defineDataSet( dataSet );
		return engine;
	}

	/**
	 * The application context of a query: its data context gives the query visitor, the data mart
	 * repository and the user's security given.
	 */
	public static Map<String, Object> appContext( final IQueryVisitor visitor, final IDataMartRepository repository,
			final ISecurity security )
	{
		// The register and set methods do nothing, so the context keeps the visitor, repository
		// and security captured from the arguments for its whole life.
		IDataContext dataContext = new IDataContext( ) {

			public void registerQueryVisitor( IQueryVisitor v )
			{
			}

			public IQueryVisitor getQueryVisitor( )
			{
				return visitor;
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
				return security;
			}

			public void setSecurity( ISecurity security )
			{
			}
		};
		Map<String, Object> appContext = new HashMap<String, Object>( );
		appContext.put( IDataContext.APP_KEY, dataContext );
		return appContext;
	}

	private static String read( InputStream in )
	{
		// The \\A delimiter matches only at the start of input, so next() returns the whole stream
		// as one token; an empty stream makes next() throw NoSuchElementException.
		return new Scanner( in, "UTF-8" ).useDelimiter( "\\A" ).next( );
	}
}
