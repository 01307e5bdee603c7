/*
 * Checks ActuateChartGeneralHelper on the cube chart from DrillExample, which is rebuilt before
 * each test so that options and themes start empty. It covers two things: JS-only options take
 * effect only once the chart is a JS chart, and the chart themes offered depend on the output
 * format.
 */
package com.obvivio.birt.chart.reportitem.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.ReportItemThemeHandle;
import org.junit.Before;
import org.junit.Test;

import com.obvivio.birt.chart.reportitem.example.DrillExample;

public class ActuateChartGeneralHelperTest
{

	private ReportDesignHandle design;

	private ExtendedItemHandle chart;

	@Before
	public void createDesign( ) throws Exception
	{
		design = DrillExample.createDesign( );
		chart = DrillExample.createCubeChart( design );
	}

	@Test
	public void jsOptionsApplyOnlyToJsOutput( )
	{
		ActuateChartGeneralHelper options = new ActuateChartGeneralHelper( chart );
		options.pXZoom( ).set( true );
		// Before pJSType is set, the zoom option reports unsupported and setting it writes no zoom
		// property.
		assertFalse( options.pXZoom( ).isSupported( ) );
		assertNull( ActuateChartItemUtil.getStringProperty( options.getModel( ), EXTENDED_ZOOM, null ) );

		options.pJSType( ).set( true );
		assertTrue( ActuateChartItemUtil.isJSType( chart ) );
		options.pXZoom( ).set( true );
		options.pYZoom( ).set( true );
		// Each zoomed axis adds its letter to one property: zooming both axes gives xy, and
		// clearing x leaves y.
		assertEquals( "xy", ActuateChartItemUtil.getStringProperty( options.getModel( ), EXTENDED_ZOOM, null ) );
		options.pXZoom( ).set( false );
		assertEquals( "y", ActuateChartItemUtil.getStringProperty( options.getModel( ), EXTENDED_ZOOM, null ) );
		// Animation is on unless it is set otherwise.
		assertTrue( options.pUseAnimation( ).get( ) );

		options.pJSType( ).set( false );
		// Leaving the JS type is expected to set the item's output format to SVG.
		assertEquals( "SVG", chart.getProperty( "outputFormat" ) );
	}

	private static final String EXTENDED_ZOOM = ActuateChartReportItemConstants.EXTENDED_PROPERTY_JSCHART_ZOOM;

	private void addTheme( String name, String customValues ) throws Exception
	{
		ReportItemThemeHandle theme = design.getElementFactory( ).newReportItemTheme( name );
		theme.setType( "Chart" );
		theme.setCustomValues( customValues );
		design.getSlot( ReportDesignHandle.THEMES_SLOT ).add( theme );
	}

	@Test
	public void themesAreOfferedByOutputFormat( ) throws Exception
	{
		addTheme( "Model", "00000010000000" );
		addTheme( "Script", "00000020000000" );
		addTheme( "Short", "0000002" );
		// For image output, only the theme with 1 in the seventh custom-value place is offered,
		// after the given default name.
		assertArrayEquals( new String[]{"None", "Model"}, ActuateChartGeneralHelper.getAvailableThemes( design, false, "None" ) );
		// For JS output all three themes are offered, and a null default adds no entry.
		assertArrayEquals( new String[]{"Model", "Script", "Short"}, ActuateChartGeneralHelper.getAvailableThemes( design, true, null ) );
		// The test expects 0 for the seven-character value and 1 when the seventh character is a
		// letter.
		assertEquals( 0, ActuateChartItemUtil.getChartThemeTypeID( "0000002" ) );
		assertEquals( 1, ActuateChartItemUtil.getChartThemeTypeID( "000000x0000000" ) );
	}
}
