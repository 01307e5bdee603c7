package com.obvivio.birt.data.linkeddatamodel.service.tabular;

import static org.junit.Assert.assertEquals;

import com.obvivio.birt.data.api.Security;
import com.obvivio.birt.data.impl.datamart.DataMartDataSetDesign;
import com.obvivio.birt.data.impl.datamart.DataMartDataSourceDesign;
import com.obvivio.birt.data.impl.datamart.SecuredDataMartStorage;
import com.obvivio.birt.data.linkeddatamodel.example.LinkedDataSetDocumentExample;
import com.obvivio.birt.data.linkeddatamodel.example.LinkedDataSetQueryExample;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.document.LinkedDataRDFactory;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.document.LinkedDataRDSave;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.query.TransientDataMartReader;
import com.obvivio.birt.data.linkeddatamodel.service.util.LinkedDataSetStorageUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.eclipse.birt.core.archive.FileArchiveReader;
import org.eclipse.birt.core.archive.FileArchiveWriter;
import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.core.framework.PlatformConfig;
import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.data.engine.api.DataEngine;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IResultIterator;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.ColumnDefinition;
import org.eclipse.birt.data.engine.api.querydefn.FilterDefinition;
import org.eclipse.birt.data.engine.api.querydefn.GroupDefinition;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.api.querydefn.SortDefinition;
import org.eclipse.birt.data.engine.api.querydefn.SubqueryDefinition;
import org.eclipse.birt.data.engine.expression.ExprEvaluateUtil;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Linked data set results saved in a report document and read back, the script rows of their
 * iterators, and data mart data sets over a linked data set.
 */
public class LinkedDataSetDocumentTest
{
	private static File dataMart;
	private static SecuredDataMartStorage storage;

	@BeforeClass
	public static void generate( ) throws Exception
	{
		dataMart = File.createTempFile( "sales", ".rptdocument" );
		Platform.startup( new PlatformConfig( ) );
		LinkedDataSetQueryExample.generate( dataMart );
		storage = LinkedDataSetQueryExample.open( dataMart );
	}

	@AfterClass
	public static void close( ) throws Exception
	{
		// The storage opened on the data mart is closed before the file under it is deleted.
		storage.close( );
		dataMart.delete( );
	}

	@Test
	public void rowsSavedInGenerationAreReadBackInPresentation( ) throws Exception
	{
		File document = File.createTempFile( "report", ".rptdocument" );
		List<String> generated = new ArrayList<String>( );
		// Writes the report document from the data mart and collects the generated lines; the
		// returned ID names the saved results to present.
		String id = LinkedDataSetDocumentExample.generate( dataMart, document, generated );
		assertEquals( "East c3 30 [c3 x2 = 60] total 100.0", generated.get( 0 ) );
		assertEquals( 10, generated.size( ) );

		FileArchiveReader reader = new FileArchiveReader( document.getPath( ) );
		assertEquals( generated, LinkedDataSetDocumentExample.lines( LinkedDataSetDocumentExample.present( reader, id ) ) );
		// the group levels are read back too: East 2 rows, North 5, South 3
		IResultIterator rows = LinkedDataSetDocumentExample.present( reader, id );
		List<String> levels = new ArrayList<String>( );
		while ( rows.next( ) )
			levels.add( rows.getStartingGroupLevel( ) + "-" + rows.getEndingGroupLevel( ) );
		rows.close( );
		// A row starting a region starts at level 1 and one ending it ends at 1, with 0 on the
		// first and last rows of the whole result. Level 2 marks a row inside a region. East is
		// rows 0-1, North rows 2-6 and South rows 7-9.
		assertEquals( "[0-2, 2-1, 1-2, 2-2, 2-2, 2-2, 2-1, 1-2, 2-2, 2-0]", levels.toString( ) );
		reader.close( );
		document.delete( );
	}

	/**
	 * The orders by region of the document example, with the amounts of each region's orders.
	 */
	private static QueryDefinition withSubquery( ) throws Exception
	{
		QueryDefinition query = LinkedDataSetDocumentExample.query( );
		SubqueryDefinition orders = new SubqueryDefinition( "orders", query );
		orders.addBinding( new Binding( "amount", new ScriptExpression( "dataSetRow[\"amount\"]" ) ) );
		( (GroupDefinition) query.getGroups( ).get( 0 ) ).addSubquery( orders );
		return query;
	}

	/**
	 * Reads the subquery rows of the first group and closes the outer iterator, so the caller
	 * cannot go on with it.
	 */
	private static String firstGroup( IResultIterator rows ) throws Exception
	{
		rows.next( );
		IResultIterator orders = rows.getSecondaryIterator( "orders", rows.getScope( ) );
		List<Object> amounts = new ArrayList<Object>( );
		while ( orders.next( ) )
			amounts.add( orders.getValue( "amount" ) );
		String group = rows.getValue( "region" ) + " " + amounts;
		rows.close( );
		return group;
	}

	@Test
	public void sharedResultSetReadsBackWhatWasJustWrittenWithItsSubqueries( ) throws Exception
	{
		File document = File.createTempFile( "report", ".rptdocument" );
		FileArchiveWriter writer = new FileArchiveWriter( document.getPath( ) );
		DataEngineContext context = DataEngineContext.newInstance( DataEngineContext.MODE_GENERATION,
				new ScriptContext( ),
				null,
				writer,
				null );
		// In generation mode the results are saved through the writer under their query results
		// ID.
		IResultIterator rows = LinkedDataSetQueryExample.execute( storage, new Security( "all,east,finance" ), withSubquery( ), context );
		String id = rows.getQueryResults( ).getID( );
		assertEquals( "East [30, 70]", firstGroup( rows ) );
		// The results are closed before they are read back through the same context.
		rows.getQueryResults( ).close( );

		// A freshly built definition of the same shape, so the subquery is found again under the
		// name "orders".
		QueryDefinition shared = withSubquery( );
		shared.setQueryResultsID( id );
		// read back, not run again: this user's row ACL would hide East
		assertEquals( "East [30, 70]",
				firstGroup( LinkedDataSetQueryExample.execute( storage, new Security( "all,finance" ), shared, context ) ) );
		// The document is only finished after the read-back, so the saved results are read while
		// the archive is still open for writing.
		writer.finish( );
		document.delete( );
	}

	@Test
	public void rowsMissingBeforeASavedRowAreSavedEmpty( ) throws Exception
	{
		File document = File.createTempFile( "report", ".rptdocument" );
		FileArchiveWriter writer = new FileArchiveWriter( document.getPath( ) );
		QueryDefinition query = new QueryDefinition( );
		query.addBinding( new Binding( "name", new ScriptExpression( "dataSetRow[\"name\"]" ) ) );
		ILinkedDataResult result = (ILinkedDataResult) Proxy.newProxyInstance( ILinkedDataResult.class.getClassLoader( ),
				new Class<?>[]{ ILinkedDataResult.class },
				( proxy, method, args ) -> method.getName( ).equals( "hasColumn" ) ? Boolean.TRUE : null );
		LinkedDataRDSave save = LinkedDataRDFactory.createRDSave( DataEngineContext.newInstance( DataEngineContext.MODE_GENERATION,
				new ScriptContext( ),
				null,
				writer,
				null ), query, result, "QuRs0", null, -1 );
		save.saveStart( );
		// rows 0 and 2 are missing
		save.saveExpressionRow( 1, Collections.<String, Object> singletonMap( "name", "a" ) );
		save.saveExpressionRow( 3, Collections.<String, Object> singletonMap( "name", "b" ) );
		// Row 3 is the last index, so four rows are read back, and rows 0 and 2 are filled in
		// empty.
		save.saveFinish( 3 );
		writer.finish( );

		FileArchiveReader reader = new FileArchiveReader( document.getPath( ) );
		// The same ID the rows were saved under, so presentation reads them instead of running the
		// query.
		query.setQueryResultsID( "QuRs0" );
		IResultIterator rows = DataEngine.newDataEngine( DataEngineContext.newInstance( DataEngineContext.MODE_PRESENTATION,
				new ScriptContext( ),
				reader,
				null,
				null ) ).prepare( query ).execute( null ).getResultIterator( );
		// the empty rows hold no value
		List<Object> names = new ArrayList<Object>( );
		while ( rows.next( ) )
			names.add( rows.getRowIndex( ) % 2 == 0 ? "-" : rows.getValue( "name" ) );
		rows.close( );
		reader.close( );
		document.delete( );
		assertEquals( "[-, a, -, b]", names.toString( ) );
	}

	@Test
	public void missingStreamsReadAsAbsent( ) throws Exception
	{
		File document = File.createTempFile( "report", ".rptdocument" );
		FileArchiveWriter writer = new FileArchiveWriter( document.getPath( ) );
		// The stream is written at its full archive path. The data mart reader below finds it by
		// the path relative to /datamart/sales.
		DataOutputStream out = new DataOutputStream( writer.createOutputStream( "/datamart/sales/DataEngine/x" ) );
		out.writeInt( 7 );
		out.close( );
		writer.finish( );
		FileArchiveReader reader = new FileArchiveReader( document.getPath( ) );

		// a data mart inside the document: its streams are read under /datamart/<name>
		TransientDataMartReader dataMart = new TransientDataMartReader( reader, "sales" );
		assertEquals( true, dataMart.exists( "/DataEngine/x" ) );
		assertEquals( 7, new DataInputStream( dataMart.getStream( "/DataEngine/x" ) ).readInt( ) );
		assertEquals( false, dataMart.exists( "/DataEngine/y" ) );

		// no combined data sets saved for the result
		QueryDefinition query = new QueryDefinition( );
		query.setQueryResultsID( "QuRs0" );
		// A result with no saved combined data sets gives an empty set, not a failure.
		assertEquals( 0, LinkedDataSetStorageUtil.loadCombinedDataSetNames( "model",
				query,
				DataEngineContext.newInstance( DataEngineContext.MODE_PRESENTATION, new ScriptContext( ), reader, null, null ),
				new HashSet<String>( ) ).size( ) );
		reader.close( );
		document.delete( );
	}

	@Test
	public void scriptRowsGiveBindingsRowNumberAndOuterRow( ) throws Exception
	{
		QueryDefinition query = new QueryDefinition( );
		query.setDataSetName( "sales" );
		query.addBinding( new Binding( "region", new ScriptExpression( "dataSetRow[\"region\"]" ) ) );
		query.addBinding( new Binding( "amount", new ScriptExpression( "dataSetRow[\"amount\"]" ) ) );
		GroupDefinition byRegion = new GroupDefinition( "byRegion" );
		byRegion.setKeyColumn( "region" );
		query.addGroup( byRegion );
		SortDefinition sort = new SortDefinition( );
		sort.setExpression( "row[\"amount\"]" );
		query.addSort( sort );
		SubqueryDefinition orders = new SubqueryDefinition( "orders", query );
		orders.addBinding( new Binding( "amount", new ScriptExpression( "dataSetRow[\"amount\"]" ) ) );
		byRegion.addSubquery( orders );

		IResultIterator rows = LinkedDataSetQueryExample.execute( storage, new Security( "all,east,finance" ), query );
		rows.next( );
		rows.next( );
		// East's orders 30 and 70: the second row
		assertEquals( "East 70 1", evaluate( rows, "row[\"region\"] + ' ' + row[\"amount\"] + ' ' + row.__rownum" ) );

		IResultIterator eastOrders = rows.getSecondaryIterator( "orders", rows.getScope( ) );
		eastOrders.next( );
		// _outer reads the enclosing region's row. The subquery numbers its own rows from 0 again,
		// here East's smaller order, 30.
		assertEquals( "East 30 0", evaluate( eastOrders, "row._outer[\"region\"] + ' ' + row[\"amount\"] + ' ' + row.__rownum" ) );
		rows.close( );
	}

	private static String evaluate( IResultIterator rows, String script ) throws Exception
	{
		// Evaluated in the iterator's scope, so row refers to its current row.
		return String.valueOf( ExprEvaluateUtil.evaluateRawExpression( new ScriptExpression( script ),
				rows.getScope( ),
				new ScriptContext( ) ) );
	}

	@Test
	public void dataMartDataSetOverALinkedDataSet( ) throws Exception
	{
		DataEngine engine = DataEngine.newDataEngine( DataEngineContext.newInstance( DataEngineContext.DIRECT_PRESENTATION,
				new ScriptContext( ),
				null,
				null,
				null ) );
		// The data set reads through the data mart source "dm". The linked design it references is
		// read from the storage and security that appContext passes to prepare.
		engine.defineDataSource( new DataMartDataSourceDesign( "dm", null, null, 0 ) );
		DataMartDataSetDesign dataSet = new DataMartDataSetDesign( "orders", "sales" );
		dataSet.setDataSource( "dm" );
		dataSet.setReferencedDataSet( LinkedDataSetQueryExample.createDesign( ) );
		ColumnDefinition region = new ColumnDefinition( "region" );
		region.setDataType( DataType.STRING_TYPE );
		ColumnDefinition amount = new ColumnDefinition( "amount" );
		amount.setDataType( DataType.INTEGER_TYPE );
		dataSet.setProjectedColumns( new ColumnDefinition[]{ region, amount } );
		engine.defineDataSet( dataSet );

		QueryDefinition query = new QueryDefinition( );
		query.setDataSetName( "orders" );
		query.addBinding( new Binding( "region", new ScriptExpression( "dataSetRow[\"region\"]" ) ) );
		query.addBinding( new Binding( "amount", new ScriptExpression( "dataSetRow[\"amount\"]" ) ) );
		query.addFilter( new FilterDefinition( new ScriptExpression( "row[\"region\"] == 'South'" ) ) );
		IResultIterator rows = engine.prepare( query,
				LinkedDataSetQueryExample.appContext( storage, new Security( "all,east,finance" ) ) )
				.execute( null )
				.getResultIterator( );
		List<String> lines = new ArrayList<String>( );
		while ( rows.next( ) )
			lines.add( rows.getValue( "region" ) + " " + rows.getValue( "amount" ) );
		rows.close( );
		engine.shutdown( );
		// Only the South orders pass the filter, in the order of the linked data set.
		assertEquals( "[South 10, South 50, South 90]", lines.toString( ) );
	}
}
