/*
 * Checks how ActuateChartItemUtil tells the data of three charts on one design apart: one bound to
 * a cube, one bound to the cube's data set, and one referencing the first chart's bindings. The
 * cube chart is checked first because adding the referencing chart changes what it reports.
 */
package com.obvivio.birt.chart.reportitem.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.junit.Test;

import com.obvivio.birt.chart.reportitem.example.DrillExample;

public class ActuateChartItemUtilTest
{

	@Test
	public void tellsWhichDataAChartUses( ) throws Exception
	{
		ReportDesignHandle design = DrillExample.createDesign( );
		ExtendedItemHandle cubeChart = DrillExample.createCubeChart( design );
		assertTrue( ChartDrillUtil.canDrill( cubeChart ) );
		assertEquals( "SalesCube", ActuateChartItemUtil.getBindingCubeHandle( cubeChart ).getName( ) );
		assertNull( ActuateChartItemUtil.getBindingDataSetHandle( cubeChart ) );
		assertFalse( ActuateChartItemUtil.isUsingLinkedDataModel( cubeChart ) );
		assertFalse( ActuateChartItemUtil.isUsingLinkedDataSet( cubeChart ) );

		ExtendedItemHandle dataSetChart = design.getElementFactory( ).newExtendedItem( "DataSetChart", "Chart" );
		design.getBody( ).add( dataSetChart );
		dataSetChart.setDataSet( design.findDataSet( "Sales" ) );
		assertEquals( "Sales", ActuateChartItemUtil.getBindingDataSetHandle( dataSetChart ).getName( ) );
		assertNull( ActuateChartItemUtil.getBindingCubeHandle( dataSetChart ) );
		// A chart bound only to the data set is also expected to report isSharingCubeQuery true.
		assertTrue( ActuateChartItemUtil.isSharingCubeQuery( dataSetChart ) );

		ExtendedItemHandle sharingChart = design.getElementFactory( ).newExtendedItem( "SharingChart", "Chart" );
		design.getBody( ).add( sharingChart );
		sharingChart.setDataBindingReference( cubeChart );
		// The referencing chart reports the cube of the chart it references.
		assertTrue( ActuateChartItemUtil.isUsingCube( sharingChart ) );
		assertTrue( ActuateChartItemUtil.isSharingCubeQuery( sharingChart ) );
		assertTrue( ActuateChartItemUtil.isBeingShared( cubeChart ) );
		// Being referenced takes away the drill the cube chart had at the start, and the
		// referencing chart cannot drill either.
		assertFalse( ChartDrillUtil.canDrill( cubeChart ) );
		assertFalse( ChartDrillUtil.canDrill( sharingChart ) );
	}
}
