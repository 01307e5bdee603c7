/*
 * Drives ChartDrillUtil on the cube chart from DrillExample, which is made anew before each test
 * so that drill state never carries over from one test to the next. The tests cover drilling the
 * category down and up, going up several levels at once, and expressions or charts that cannot
 * drill. They also cover recognising drill actions by their caption and the drill metadata read
 * from date-time grouping units. The helpers read the category from the chart model and the
 * filters from the item's cubeFilter list.
 */
package com.obvivio.birt.chart.reportitem.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.attribute.ActionType;
import org.eclipse.birt.chart.model.attribute.DataType;
import org.eclipse.birt.chart.model.attribute.GroupingUnitType;
import org.eclipse.birt.chart.model.attribute.impl.CallBackValueImpl;
import org.eclipse.birt.chart.model.component.impl.LabelImpl;
import org.eclipse.birt.chart.model.data.Action;
import org.eclipse.birt.chart.model.data.SeriesGrouping;
import org.eclipse.birt.chart.model.data.impl.ActionImpl;
import org.eclipse.birt.chart.reportitem.api.ChartItemUtil;
import org.eclipse.birt.chart.util.ChartUtil;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.FilterConditionElementHandle;
import org.eclipse.birt.report.model.api.olap.HierarchyHandle;
import org.eclipse.birt.report.model.api.olap.TabularDimensionHandle;
import org.eclipse.birt.report.model.api.olap.TabularLevelHandle;
import org.junit.Before;
import org.junit.Test;

import com.ibm.icu.util.ULocale;
import com.obvivio.birt.chart.reportitem.example.DrillExample;

public class ChartDrillUtilTest
{

	private ExtendedItemHandle chart;

	@Before
	public void createDesign( ) throws Exception
	{
		chart = DrillExample.createCubeChart( DrillExample.createDesign( ) );
	}

	private String category( )
	{
		return ActuateChartItemUtil.getCategoryExpression( ChartItemUtil.getChartFromHandle( chart ) );
	}

	private List<?> filters( )
	{
		return chart.getListProperty( "cubeFilter" );
	}

	@Test
	public void drillsTheCategoryDownAndUpThroughTheCube( ) throws Exception
	{
		// data["Year"] is the first of two hierarchy levels, so drilling down is possible and
		// drilling up is not.
		assertArrayEquals( new int[]{2, 0}, ActuateChartItemUtil.getDrillLevels( chart, category( ) ) );
		assertTrue( ChartDrillUtil.canDrillDownCategory( chart ) );
		assertFalse( ChartDrillUtil.canDrillUpCategory( chart ) );

		ChartDrillUtil.drillDownCategory( chart, "2004" );
		assertEquals( "data[\"Time/Month\"]", category( ) );
		// The new binding is named after the dimension and level, and the category query uses that
		// name.
		assertEquals( "dimension[\"Time\"][\"Month\"]", chart.findColumnBinding( "Time/Month" ).getExpression( ) );
		FilterConditionElementHandle filter = (FilterConditionElementHandle) filters( ).get( 0 );
		assertEquals( "data[\"Year\"] eq 2004", filter.getExpr( ) + " " + filter.getOperator( ) + " " + filter.getValue1( ) );
		Chart cm = ChartItemUtil.getChartFromHandle( chart );
		// The drill also records the filter in the model's drilled.filters_ property and turns on
		// enable.drill.proc_.
		assertEquals( "data[\"Year\"]eq2004_@,__@,_", ActuateChartItemUtil.getStringProperty( cm, "drilled.filters_", null ) );
		assertEquals( "true", ActuateChartItemUtil.getStringProperty( cm, "enable.drill.proc_", null ) );
		// One level down means one level to go back up, and Month, the last level, cannot be
		// drilled further.
		assertEquals( 1, ChartDrillUtil.getDrillUpCategoryLevels( chart ) );
		assertFalse( ChartDrillUtil.canDrillDownCategory( chart ) );
		assertEquals( "Sales by Month", ChartDrillUtil.getDefaultTitle( chart ) );

		// Going up one level restores the Year query and removes the filter the drill added.
		ChartDrillUtil.drillUpCategory( chart );
		assertEquals( "data[\"Year\"]", category( ) );
		assertEquals( 0, filters( ).size( ) );

		// a null value drills into the members without one, reusing the level binding
		int bindings = chart.getListProperty( "boundDataColumns" ).size( );
		ChartDrillUtil.drillDownCategory( chart, null );
		assertEquals( "is-null", ( (FilterConditionElementHandle) filters( ).get( 0 ) ).getOperator( ) );
		assertEquals( bindings, chart.getListProperty( "boundDataColumns" ).size( ) );
	}

	@Test
	public void drillsSeveralLevelsUpAtOnce( ) throws Exception
	{
		// Adds a third level, Day, under Month so that two drill downs are possible.
		TabularDimensionHandle time = (TabularDimensionHandle) chart.getCube( ).getDimension( "Time" );
		TabularLevelHandle day = chart.getModuleHandle( ).getElementFactory( ).newTabularLevel( time, "Day" );
		day.setDataType( "integer" );
		time.getDefaultHierarchy( ).add( HierarchyHandle.LEVELS_PROP, day );

		ChartDrillUtil.drillDownCategory( chart, "2004" );
		// The second member value is a month, which puts the category two levels below Year.
		ChartDrillUtil.drillDownCategory( chart, "5" );
		assertEquals( "data[\"Time/Day\"]", category( ) );
		assertEquals( 2, ChartDrillUtil.getDrillUpCategoryLevels( chart ) );

		// A count of 2 goes straight back to Year and removes both filters.
		ChartDrillUtil.drillUpCategory( chart, 2 );
		assertEquals( "data[\"Year\"]", category( ) );
		assertEquals( 0, filters( ).size( ) );
		assertTrue( ChartDrillUtil.canDrillDownCategory( chart ) );
	}

	@Test
	public void refusesWhatCannotDrill( )
	{
		Chart cm = ChartItemUtil.getChartFromHandle( chart );
		// A measure binding gives {0, 0}, meaning there are no levels to drill.
		assertArrayEquals( new int[]{0, 0}, ActuateChartItemUtil.getDrillLevels( chart, "data[\"Sales\"]" ) );
		// The value series is not drillable here.
		assertFalse( ChartDrillUtil.canDrillDownSeries( chart ) );
		assertTrue( ChartDrillUtil.canDrill( chart, cm ) );
		// Removing the drill category flag turns drilling off even though the levels are
		// unchanged.
		ChartUtil.remvoeExtendedProperty( cm, ChartDrillUtil.EXTENDED_PROPERTY_DRILL_CATEGORY );
		assertFalse( ChartDrillUtil.canDrill( chart, cm ) );
		assertFalse( ChartDrillUtil.canDrillDownCategory( chart ) );
	}

	@Test
	public void tellsDrillActionsByTheirCaption( )
	{
		// A callback action whose caption reads Drill Up is identified by that caption in the
		// given locale.
		Action action = ActionImpl.create( ActionType.CALL_BACK_LITERAL, CallBackValueImpl.create( "drill" ) );
		action.getValue( ).setLabel( LabelImpl.create( ) );
		action.getValue( ).getLabel( ).getCaption( ).setValue( "Drill Up" );
		assertTrue( ChartDrillUtil.isDrillUpAction( action, ULocale.ENGLISH ) );
		assertTrue( ChartDrillUtil.isDrillAction( action, true, ULocale.ENGLISH ) );
		// The boolean selects the direction, and this caption matches only the up direction.
		assertFalse( ChartDrillUtil.isDrillAction( action, false, ULocale.ENGLISH ) );
	}

	@Test
	public void linkedDrillReadsDateGroupingUnits( )
	{
		Chart cm = ChartItemUtil.getChartFromHandle( chart );
		SeriesGrouping grouping = ChartUtil.getBaseSeriesDefinitions( cm ).get( 0 ).getGrouping( );
		// Enables date-time grouping on the base series so that its unit decides the drill
		// metadata.
		grouping.setEnabled( true );
		grouping.setGroupType( DataType.DATE_TIME_LITERAL );
		String[] expected = {"WeekOfMonth", null, "DayOfWeek", "DayOfMonth"};
		// Walks four consecutive unit values; unit minus WEEK_OF_MONTH indexes expected, so
		// WEEK_OF_MONTH maps to 0.
		for ( int unit = GroupingUnitType.WEEK_OF_MONTH; unit <= GroupingUnitType.DAY_OF_MONTH; unit++ )
		{
			grouping.setGroupingUnit( GroupingUnitType.get( unit ) );
			assertEquals( expected[unit - GroupingUnitType.WEEK_OF_MONTH],
					ChartDrillUtil.LinkedDataSetDrillUtil.getCategoryDrillMeta( cm ).getGroupType( ) );
			// The unit with no group type, the second in the range, gives a drill count of 1, and
			// the others give 2.
			assertEquals( expected[unit - GroupingUnitType.WEEK_OF_MONTH] == null ? 1 : 2,
					ChartDrillUtil.LinkedDataSetDrillUtil.getDrillCount( grouping, true ) );
		}
	}
}
