/*
 * Subclasses share one temporary report document holding the sales cube data mart. The class-level
 * setup starts the BIRT platform, writes the mart to a temporary file and opens secured storage
 * over it. Teardown closes that storage and then deletes the file. Tests call run with a context,
 * usually from direct, a cube query and an ACL string, so run only works between generate and
 * close.
 */
package com.obvivio.birt.data.linkeddatamodel.service.cube.query;

import com.obvivio.birt.data.api.Security;
import com.obvivio.birt.data.impl.datamart.SecuredDataMartStorage;
import com.obvivio.birt.data.linkeddatamodel.example.LinkedDataCubeQueryExample;
import com.obvivio.birt.data.linkeddatamodel.example.LinkedDataSetQueryExample;

import java.io.File;

import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.core.framework.PlatformConfig;
import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.olap.api.ICubeQueryResults;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * The data mart of LinkedDataCubeQueryExample, generated for the tests of the cube queries over
 * its cube "sales".
 */
public abstract class SalesCubeMart
{
	private static File mart;
	private static SecuredDataMartStorage storage;

	@BeforeClass
	public static void generate( ) throws Exception
	{
		Platform.startup( new PlatformConfig( ) );
		mart = File.createTempFile( "sales", ".rptdocument" );
		LinkedDataCubeQueryExample.generate( mart );
		storage = LinkedDataSetQueryExample.open( mart );
	}

	@AfterClass
	public static void close( ) throws Exception
	{
		// The storage was opened over the mart file, so it is closed before the file is deleted.
		storage.close( );
		mart.delete( );
	}

	protected static ICubeQueryResults run( DataEngineContext context, ICubeQueryDefinition query, String acls )
			throws Exception
	{
		// The comma-separated ACL string becomes a Security, which decides what parts of the mart
		// the query may see.
		return LinkedDataCubeQueryExample.execute( storage, new Security( acls ), query, context );
	}

	protected static DataEngineContext direct( ) throws Exception
	{
		// Direct presentation mode with a new script context; the remaining arguments are left
		// null.
		return DataEngineContext.newInstance( DataEngineContext.DIRECT_PRESENTATION, new ScriptContext( ), null, null, null );
	}
}
