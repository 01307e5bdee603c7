/*
 * Checks ChartEmbeddedDataManager, which keeps a table in a chart model's extended properties, by
 * saving through one manager and reading back through a new one on the same model. storeTable
 * gives each test a table of three columns and three rows, whose last row is blank in two columns.
 */
package com.obvivio.birt.chart.reportitem.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.eclipse.birt.chart.factory.IDataRowExpressionEvaluator;
import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.impl.ChartWithAxesImpl;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;

public class ChartEmbeddedDataManagerTest
{

	private Chart cm;

	private ChartEmbeddedDataManager data;

	@Before
	public void storeTable( )
	{
		cm = ChartWithAxesImpl.create( );
		data = new ChartEmbeddedDataManager( cm );
		data.setHeaders( new String[]{"cat", "val", "x"} );
		data.addData( "cat", Arrays.asList( "A", "B", "" ) );
		data.addData( "val", Arrays.asList( "1", "2.5", "" ) );
		data.addData( "x", Arrays.asList( "p", "q", "r" ) );
		data.saveData( );
	}

	private String property( String name )
	{
		return ActuateChartItemUtil.getStringProperty( cm, name, null );
	}

	@Test
	public void savesAndLoadsTheTable( ) throws Exception
	{
		assertEquals( "cat,val,x", property( ChartEmbeddedDataManager.EXTENDED_PROPERTY_EMBED_DATA_HEADER ) );
		// The header is stored comma-joined, and the detail lists the values column by column,
		// each column in row order.
		assertEquals( "A,B,_&.$,1,2.5,_&.$,p,q,r", property( ChartEmbeddedDataManager.EXTENDED_PROPERTY_EMBED_DATA_DETAIL ) );

		ChartEmbeddedDataManager loaded = new ChartEmbeddedDataManager( cm ).loadData( );
		// Loading by headers types the val column: its numbers come back as doubles and its blank
		// cell as null, while the text columns keep the empty string.
		assertArrayEquals( new Object[][]{{"A", "B", ""}, {1.0, 2.5, null}, {"p", "q", "r"}},
				loaded.getData( loaded.getHeaders( ) ) );

		IDataRowExpressionEvaluator rows = loaded.createEvaluator( Arrays.asList( "cat", "val" ) );
		int count = 0;
		for ( boolean more = rows.first( ); more; more = rows.next( ) )
		{
			count++;
		}
		// The evaluator walks all three rows, including the blank one.
		assertEquals( 3, count );

		JSONArray json = loaded.createJsonData( );
		assertEquals( 3, json.length( ) );
		assertEquals( 2.5, json.getJSONObject( 1 ).getDouble( "val" ), 0 );
		// The null val cell is left out of the third JSON object.
		assertFalse( json.getJSONObject( 2 ).has( "val" ) );
	}

	@Test
	public void editsTablesWithoutData( )
	{
		Chart chart = ChartWithAxesImpl.create( );
		ChartEmbeddedDataManager empty = new ChartEmbeddedDataManager( chart );
		// A model with no table gives no headers and a null JSON result rather than an empty
		// array.
		assertEquals( 0, empty.getHeaders( ).length );
		assertNull( empty.createJsonData( ) );

		empty.setHeaders( new String[]{"a", "b"} );
		// setHeaders alone, without saveData, is enough for a fresh manager to load the headers.
		ChartEmbeddedDataManager noRows = new ChartEmbeddedDataManager( chart ).loadData( );
		noRows.removeColumn( 0 );
		assertArrayEquals( new String[]{"b"}, noRows.getHeaders( ) );
	}

	@Test
	public void editsKeepColumnsUnderTheirHeaders( )
	{
		ChartEmbeddedDataManager edited = new ChartEmbeddedDataManager( cm ).loadData( );
		edited.updateHeaders( "val", "VAL" );
		edited.setHeaders( new String[]{"cat", "VAL", "x"} );
		// The appended row has one value fewer than there are headers, so its last cell loads as
		// empty.
		edited.appendRow( new String[]{"C", "4"} );
		edited.removeRow( 0 );
		// Removing row 0 drops A, 1 and p, and removing column 0 then drops cat.
		edited.removeColumn( 0 );
		edited.setHeaders( edited.getHeaders( ) ); // saveData writes the columns only
		edited.saveData( );

		ChartEmbeddedDataManager loaded = new ChartEmbeddedDataManager( cm ).loadData( );
		assertArrayEquals( new String[]{"VAL", "x"}, loaded.getHeaders( ) );
		assertEquals( Arrays.asList( "2.5", "", "4" ), loaded.getData( "VAL" ) );
		assertEquals( Arrays.asList( "q", "r", "" ), loaded.getData( "x" ) );
	}
}
