package com.obvivio.birt.chart.reportitem.example;

import java.util.Arrays;

import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.attribute.ExtendedProperty;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.ReportItemThemeHandle;

import com.obvivio.birt.chart.reportitem.util.ActuateChartGeneralHelper;

/**
 * Turns a chart into a JS chart with zoom on both axes and no animation, and lists the chart
 * themes a design offers for JS and for image output. Argument: the custom values of the design's
 * chart theme, whose 7th character is its type (default "00000010000000", a chart model theme).
 */
public class OptionsExample
{

	public static void main( String[] args ) throws Exception
	{
		ReportDesignHandle design = DrillExample.createDesign( );
		ExtendedItemHandle chart = DrillExample.createCubeChart( design );
		ReportItemThemeHandle theme = design.getElementFactory( ).newReportItemTheme( "SalesTheme" ); //$NON-NLS-1$
		theme.setType( "Chart" ); //$NON-NLS-1$
		// The default has 1 as its 7th character, a chart model theme, which is offered for both
		// JS and image output.
		theme.setCustomValues( args.length > 0 ? args[0] : "00000010000000" ); //$NON-NLS-1$
		design.getSlot( ReportDesignHandle.THEMES_SLOT ).add( theme ); // the design's themes

		ActuateChartGeneralHelper options = new ActuateChartGeneralHelper( chart );
		System.out.println( "JS before: " + options.pJSType( ).get( ) //$NON-NLS-1$
				+ ", zoom supported: " + options.pXZoom( ).isSupported( ) ); //$NON-NLS-1$
		// JS type has to be set first; zoom is not supported, and is left unset, on non-JS charts.
		options.pJSType( ).set( true );
		options.pXZoom( ).set( true );
		options.pYZoom( ).set( true );
		options.pUseAnimation( ).set( false );
		options.pThemeName( ).set( theme.getName( ) );
		// The values printed below are read after bindModel.
		options.bindModel( );
		System.out.println( "outputFormat: " + chart.getProperty( "outputFormat" ) //$NON-NLS-1$ //$NON-NLS-2$
				+ ", theme: " + options.pThemeName( ).get( ) ); //$NON-NLS-1$
		Chart cm = options.getModel( );
		for ( ExtendedProperty property : cm.getExtendedProperties( ) )
		{
			System.out.println( "  " + property.getName( ) + " = " + property.getValue( ) ); //$NON-NLS-1$ //$NON-NLS-2$
		}
		System.out.println( "themes for JS output: " //$NON-NLS-1$
				+ Arrays.toString( ActuateChartGeneralHelper.getAvailableThemes( design, true, "None" ) ) ); //$NON-NLS-1$
		System.out.println( "themes for image output: " //$NON-NLS-1$
				+ Arrays.toString( ActuateChartGeneralHelper.getAvailableThemes( design, false, "None" ) ) ); //$NON-NLS-1$
		Platform.shutdown( );
	}
}
