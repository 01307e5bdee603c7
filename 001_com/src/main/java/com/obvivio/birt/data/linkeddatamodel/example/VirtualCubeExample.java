package com.obvivio.birt.data.linkeddatamodel.example;

import com.obvivio.birt.data.api.Security;
import com.obvivio.birt.data.impl.datamart.SecuredDataMartStorage;

import java.io.File;

import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.core.framework.PlatformConfig;
import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.data.engine.api.DataEngine;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.ConditionalExpression;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.olap.api.ICubeQueryResults;
import org.eclipse.birt.data.engine.olap.api.query.CubeFilterDefinition;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.eclipse.birt.data.engine.olap.api.query.ILevelDefinition;

/**
 * Aggregates the rows of a linked data set with BIRT's cube engine on a virtual cube. Over the
 * data mart and the linked data set of LinkedDataCubeQueryExample (orders linked to their
 * customers), it runs through BIRT's data engine the cube query of that example (region and
 * customer on the rows, year on the columns, the sum of amounts per cell and per region) with a
 * level filter, the year 2016 only, and a top-N filter, the 2 customers with the largest sums of
 * amounts (binding "customerTotal", the sum per region and customer). It prints the grid of the
 * filtered aggregates.
 * Argument: the archive file to write (default: a temporary file).
 */
public class VirtualCubeExample
{
	public static void main( String[] args ) throws Exception
	{
		Platform.startup( new PlatformConfig( ) );
		File file = args.length > 0 ? new File( args[0] ) : File.createTempFile( "sales", ".rptdocument" );
		// Writes the data mart that the storage below opens.
		LinkedDataCubeQueryExample.generate( file );
		SecuredDataMartStorage storage = LinkedDataSetQueryExample.open( file );
		DataEngine engine = LinkedDataCubeQueryExample.newEngine( DataEngineContext.newInstance( DataEngineContext.DIRECT_PRESENTATION,
				new ScriptContext( ), null, null, null ) );

		ICubeQueryResults results = (ICubeQueryResults) engine.prepare( createQuery( ),
				LinkedDataSetQueryExample.appContext( storage, new Security( "all,geo" ) ) ).execute( null );
		LinkedDataCubeQueryExample.print( results.getCubeCursor( ) );
		// Order: results, then engine, then data mart storage.
		results.close( );
		engine.shutdown( );
		storage.close( );
	}

	/**
	 * The cube query of LinkedDataCubeQueryExample for the year 2016 and the 2 customers with the
	 * largest sums.
	 */
	public static ICubeQueryDefinition createQuery( ) throws Exception
	{
		ICubeQueryDefinition query = LinkedDataCubeQueryExample.createQuery( );
		// A level filter: only the year 2016 remains in the grid.
		query.addFilter( new CubeFilterDefinition( new ConditionalExpression( "dimension[\"year\"][\"year\"]",
				IConditionalExpression.OP_EQ,
				"2016" ) ) );
		Binding customerTotal = new Binding( "customerTotal", new ScriptExpression( "measure[\"amount\"]" ) );
		customerTotal.setAggrFunction( "SUM" );
		customerTotal.addAggregateOn( "dimension[\"customer\"][\"region\"]" );
		// Aggregating on both levels gives one sum per customer within its region; the top-N
		// filter ranks these sums.
		customerTotal.addAggregateOn( "dimension[\"customer\"][\"customer\"]" );
		query.addBinding( customerTotal );
		CubeFilterDefinition top2 = new CubeFilterDefinition( new ConditionalExpression( "data[\"customerTotal\"]",
				IConditionalExpression.OP_TOP_N,
				"2" ) );
		// Level 1 of the first hierarchy of the first row dimension is taken as "customer". This
		// relies on the order in which LinkedDataCubeQueryExample.createQuery adds region and
		// customer.
		ILevelDefinition customer = query.getEdge( ICubeQueryDefinition.ROW_EDGE )
				.getDimensions( )
				.get( 0 )
				.getHierarchy( )
				.get( 0 )
				.getLevels( )
				.get( 1 );
		// Targeting the customer level picks the 2 customers, not 2 regions.
		top2.setTargetLevel( customer );
		query.addFilter( top2 );
		return query;
	}
}
