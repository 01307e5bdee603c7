/*
 * Builds one design holding three charts that get their data in three different ways, and prints
 * what ActuateChartItemUtil and ChartDrillUtil report for each chart. DrillExample.createDesign
 * starts the platform, and createCubeChart adds the Sales script data set and the cube built on
 * it. Both must therefore run before the other two charts are made, and Platform.shutdown ends the
 * run.
 */
package com.obvivio.birt.chart.reportitem.example;

import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;

import com.obvivio.birt.chart.reportitem.util.ActuateChartItemUtil;
import com.obvivio.birt.chart.reportitem.util.ChartDrillUtil;

/**
 * Tells which data three charts use: one bound to a cube, one bound to the cube's data set, and
 * one sharing the first chart's data.
 */
public class DataSourceExample
{

	public static void main( String[] args ) throws Exception
	{
		ReportDesignHandle design = DrillExample.createDesign( );
		ExtendedItemHandle cubeChart = DrillExample.createCubeChart( design );
		ExtendedItemHandle dataSetChart = design.getElementFactory( ).newExtendedItem( "DataSetChart", "Chart" ); //$NON-NLS-1$ //$NON-NLS-2$
		design.getBody( ).add( dataSetChart );
		// The data set is found by the name createCubeChart gave it, so this chart has a data set
		// but no cube.
		dataSetChart.setDataSet( design.findDataSet( "Sales" ) ); //$NON-NLS-1$
		ExtendedItemHandle sharingChart = design.getElementFactory( ).newExtendedItem( "SharingChart", "Chart" ); //$NON-NLS-1$ //$NON-NLS-2$
		design.getBody( ).add( sharingChart );
		// Once this reference exists, ActuateChartItemUtilTest expects that neither this chart nor
		// cubeChart can drill, so the loop prints can drill false for both.
		sharingChart.setDataBindingReference( cubeChart );

		for ( ExtendedItemHandle chart : new ExtendedItemHandle[]{cubeChart, dataSetChart, sharingChart} )
		{
			System.out.println( chart.getName( )
					+ ": cube " + ActuateChartItemUtil.isUsingCube( chart ) //$NON-NLS-1$
					+ " (" + name( ActuateChartItemUtil.getBindingCubeHandle( chart ) ) //$NON-NLS-1$
					+ "), data set " + ActuateChartItemUtil.isUsingDataSet( chart ) //$NON-NLS-1$
					+ " (" + name( ActuateChartItemUtil.getBindingDataSetHandle( chart ) ) //$NON-NLS-1$
					+ "), linked data model " + ActuateChartItemUtil.isUsingLinkedDataModel( chart ) //$NON-NLS-1$
					+ ", sharing a cube query " + ActuateChartItemUtil.isSharingCubeQuery( chart ) //$NON-NLS-1$
					+ ", shared " + ActuateChartItemUtil.isBeingShared( chart ) //$NON-NLS-1$
					+ ", can drill " + ChartDrillUtil.canDrill( chart ) ); //$NON-NLS-1$
		}
		Platform.shutdown( );
	}

	private static String name( org.eclipse.birt.report.model.api.DesignElementHandle handle )
	{
		// Prints none for a missing handle, such as the cube of the data set chart.
		return handle == null ? "none" : handle.getName( ); //$NON-NLS-1$
	}
}
