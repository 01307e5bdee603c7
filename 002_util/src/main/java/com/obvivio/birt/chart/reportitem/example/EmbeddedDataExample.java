package com.obvivio.birt.chart.reportitem.example;

import java.util.Arrays;

import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.impl.ChartWithAxesImpl;
import org.eclipse.birt.chart.util.ChartUtil;

import com.obvivio.birt.chart.reportitem.util.ChartEmbeddedDataManager;

/**
 * Stores a small table in a chart's embedded data, then loads it back through a fresh manager and
 * prints it as columns and as JSON.
 */
public class EmbeddedDataExample
{

	public static void main( String[] args ) throws Exception
	{
		Chart cm = ChartWithAxesImpl.create( );
		ChartEmbeddedDataManager editor = new ChartEmbeddedDataManager( cm );
		editor.setHeaders( new String[]{"Country", "Sales", "Note"} ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		editor.addData( "Country", Arrays.asList( "France", "Spain" ) ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		editor.addData( "Sales", Arrays.asList( "12.5", "7" ) ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// A value with a comma and an empty value test how the detail is stored and read back.
		editor.addData( "Note", Arrays.asList( "best, so far", "" ) ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// This row has fewer values than there are headers.
		editor.appendRow( new String[]{"Italy", ""} ); //$NON-NLS-1$ //$NON-NLS-2$
		// The chart's extended properties get the data only at saveData.
		editor.saveData( );
		System.out.println( "embed.data.header: " //$NON-NLS-1$
				+ ChartUtil.getExtendedProperty( cm, ChartEmbeddedDataManager.EXTENDED_PROPERTY_EMBED_DATA_HEADER ).getValue( ) );
		System.out.println( "embed.data.detail: " //$NON-NLS-1$
				+ ChartUtil.getExtendedProperty( cm, ChartEmbeddedDataManager.EXTENDED_PROPERTY_EMBED_DATA_DETAIL ).getValue( ) );

		// A fresh manager sees only what was saved into the chart model.
		ChartEmbeddedDataManager reader = new ChartEmbeddedDataManager( cm ).loadData( );
		String[] headers = reader.getHeaders( );
		// The data is by column: columns[i] holds the values of headers[i].
		Object[][] columns = reader.getData( headers );
		for ( int i = 0; i < headers.length; i++ )
		{
			System.out.println( headers[i] + ": " + Arrays.toString( columns[i] ) ); //$NON-NLS-1$
		}
		System.out.println( "JSON: " + reader.createJsonData( ) ); //$NON-NLS-1$
	}
}
