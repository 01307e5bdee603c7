/*
 * Builds the cube-bound bar chart that the other examples and the tests share, then drills it down
 * once and up once, printing the chart's state after each step. createDesign must come first
 * because it starts the platform. createCubeChart then adds a script data set, a cube with a Time
 * dimension and a Sales measure, the chart's column bindings and its chart model. The drill
 * helpers read the model back from the item and change both the category query and the item's
 * cubeFilter list, which print reads.
 */
package com.obvivio.birt.chart.reportitem.example;

import java.util.Arrays;

import org.eclipse.birt.chart.model.ChartWithAxes;
import org.eclipse.birt.chart.model.component.Axis;
import org.eclipse.birt.chart.model.component.impl.SeriesImpl;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.model.data.impl.QueryImpl;
import org.eclipse.birt.chart.model.data.impl.SeriesDefinitionImpl;
import org.eclipse.birt.chart.model.impl.ChartWithAxesImpl;
import org.eclipse.birt.chart.model.type.impl.BarSeriesImpl;
import org.eclipse.birt.chart.reportitem.api.ChartItemUtil;
import org.eclipse.birt.chart.util.ChartUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.model.api.DesignConfig;
import org.eclipse.birt.report.model.api.DesignEngine;
import org.eclipse.birt.report.model.api.ElementFactory;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.FilterConditionElementHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.ScriptDataSetHandle;
import org.eclipse.birt.report.model.api.ScriptDataSourceHandle;
import org.eclipse.birt.report.model.api.StructureFactory;
import org.eclipse.birt.report.model.api.elements.structures.ComputedColumn;
import org.eclipse.birt.report.model.api.olap.CubeHandle;
import org.eclipse.birt.report.model.api.olap.DimensionHandle;
import org.eclipse.birt.report.model.api.olap.HierarchyHandle;
import org.eclipse.birt.report.model.api.olap.MeasureGroupHandle;
import org.eclipse.birt.report.model.api.olap.TabularCubeHandle;
import org.eclipse.birt.report.model.api.olap.TabularDimensionHandle;
import org.eclipse.birt.report.model.api.olap.TabularHierarchyHandle;
import org.eclipse.birt.report.model.api.olap.TabularLevelHandle;
import org.eclipse.birt.report.model.api.olap.TabularMeasureGroupHandle;
import org.eclipse.birt.report.model.api.olap.TabularMeasureHandle;

import com.ibm.icu.util.ULocale;
import com.obvivio.birt.chart.reportitem.util.ActuateChartItemUtil;
import com.obvivio.birt.chart.reportitem.util.ChartDrillUtil;

/**
 * Drills a bar chart bound to a cube (Time: Year > Month, measure Sales) down into a year and
 * back up, printing the category query and the cube filters after each step. Argument: the year
 * to drill into (default 2004).
 */
public class DrillExample
{

	public static void main( String[] args ) throws Exception
	{
		ExtendedItemHandle chart = createCubeChart( createDesign( ) );

		// For the category data["Year"], ChartDrillUtilTest expects {2, 0}: two levels in the
		// hierarchy, with Year at index 0.
		System.out.println( "levels {count, index}: " //$NON-NLS-1$
				+ Arrays.toString( ActuateChartItemUtil.getDrillLevels( chart,
						ActuateChartItemUtil.getCategoryExpression( ChartItemUtil.getChartFromHandle( chart ) ) ) ) );
		print( "before", chart ); //$NON-NLS-1$
		// The year arrives as a string; drilling into 2004 turns the category into
		// data["Time/Month"], adds a Time/Month binding and adds the cube filter data["Year"] eq
		// 2004.
		ChartDrillUtil.drillDownCategory( chart, args.length > 0 ? args[0] : "2004" ); //$NON-NLS-1$
		print( "drilled down", chart ); //$NON-NLS-1$
		// Without a count this goes up one level, restoring data["Year"] and removing the filter,
		// so the last printout matches the first.
		ChartDrillUtil.drillUpCategory( chart );
		print( "drilled up", chart ); //$NON-NLS-1$
		Platform.shutdown( );
	}

	private static void print( String step, ExtendedItemHandle chart )
	{
		System.out.println( step + ": category " //$NON-NLS-1$
				+ ActuateChartItemUtil.getCategoryExpression( ChartItemUtil.getChartFromHandle( chart ) )
				+ ", can drill down " + ChartDrillUtil.canDrillDownCategory( chart ) //$NON-NLS-1$
				+ ", up " + ChartDrillUtil.canDrillUpCategory( chart ) ); //$NON-NLS-1$
		// The cast relies on every cubeFilter entry being a filter condition element; nothing adds
		// a filter before the drill down.
		for ( Object o : chart.getListProperty( "cubeFilter" ) ) //$NON-NLS-1$
		{
			FilterConditionElementHandle filter = (FilterConditionElementHandle) o;
			System.out.println( "  cube filter " + filter.getExpr( ) + " " //$NON-NLS-1$ //$NON-NLS-2$
					+ filter.getOperator( ) + " " + filter.getValue1List( ) ); //$NON-NLS-1$
		}
		// Read from the chart model's extended properties, with an empty string while no drill has
		// written the property.
		System.out.println( "  drilled filters: " //$NON-NLS-1$
				+ ActuateChartItemUtil.getStringProperty( ChartItemUtil.getChartFromHandle( chart ),
						"drilled.filters_", "" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		// After drilling into a year, ChartDrillUtilTest expects Sales by Month.
		System.out.println( "  title: " + ChartDrillUtil.getDefaultTitle( chart ) ); //$NON-NLS-1$
	}

	/**
	 * Starts the platform and gives a new report design.
	 */
	public static ReportDesignHandle createDesign( ) throws BirtException
	{
		// Each call starts the platform again with a new config; the example mains end with
		// Platform.shutdown.
		DesignConfig config = new DesignConfig( );
		Platform.startup( config );
		return new DesignEngine( config ).newSessionHandle( ULocale.ENGLISH ).createDesign( );
	}

	/**
	 * A script data set with Year, Month and Sales, a cube on it and a bar chart bound to the
	 * cube with category data["Year"] and value data["Sales"], drillable on the category.
	 */
	public static ExtendedItemHandle createCubeChart( ReportDesignHandle design )
			throws Exception
	{
		ElementFactory factory = design.getElementFactory( );
		// Only the design elements are made and no scripts are set; nothing here runs the report.
		ScriptDataSourceHandle source = factory.newScriptDataSource( "Source" ); //$NON-NLS-1$
		design.getDataSources( ).add( source );
		// DataSourceExample and ActuateChartItemUtilTest look this data set up again by the name
		// Sales.
		ScriptDataSetHandle dataSet = factory.newScriptDataSet( "Sales" ); //$NON-NLS-1$
		dataSet.setDataSource( source.getName( ) );
		design.getDataSets( ).add( dataSet );

		TabularCubeHandle cube = factory.newTabularCube( "SalesCube" ); //$NON-NLS-1$
		cube.setDataSet( dataSet );
		design.getCubes( ).add( cube );
		TabularDimensionHandle time = factory.newTabularDimension( "Time" ); //$NON-NLS-1$
		cube.add( CubeHandle.DIMENSIONS_PROP, time );
		// Index 0 and the cast assume newTabularDimension already gave the dimension its single
		// hierarchy; ChartDrillUtilTest reaches the same hierarchy through getDefaultHierarchy.
		TabularHierarchyHandle hierarchy = (TabularHierarchyHandle) time.getContent( DimensionHandle.HIERARCHIES_PROP,
				0 );
		// The order sets the drill path: Year comes first, so drilling down from the Year category
		// leads to Month.
		for ( String name : new String[]{"Year", "Month"} ) //$NON-NLS-1$ //$NON-NLS-2$
		{
			TabularLevelHandle level = factory.newTabularLevel( time, name );
			level.setColumnName( name );
			level.setDataType( "integer" ); //$NON-NLS-1$
			hierarchy.add( HierarchyHandle.LEVELS_PROP, level );
		}
		TabularMeasureGroupHandle group = factory.newTabularMeasureGroup( "Measures" ); //$NON-NLS-1$
		cube.add( CubeHandle.MEASURE_GROUPS_PROP, group );
		// The Sales binding's expression measure["Sales"] refers to this name.
		TabularMeasureHandle sales = factory.newTabularMeasure( "Sales" ); //$NON-NLS-1$
		group.add( MeasureGroupHandle.MEASURES_PROP, sales );

		ExtendedItemHandle chart = factory.newExtendedItem( "SalesChart", "Chart" ); //$NON-NLS-1$ //$NON-NLS-2$
		design.getBody( ).add( chart );
		// Binding the item to the cube makes ActuateChartItemUtil report isUsingCube and return
		// SalesCube as the chart's cube handle.
		chart.setCube( cube );
		// The chart queries use binding names, so data["Year"] resolves to the Year level and
		// data["Sales"] to the measure.
		ComputedColumn year = StructureFactory.newComputedColumn( chart, "Year" ); //$NON-NLS-1$
		year.setExpression( "dimension[\"Time\"][\"Year\"]" ); //$NON-NLS-1$
		year.setDataType( "integer" ); //$NON-NLS-1$
		chart.addColumnBinding( year, false );
		ComputedColumn value = StructureFactory.newComputedColumn( chart, "Sales" ); //$NON-NLS-1$
		value.setExpression( "measure[\"Sales\"]" ); //$NON-NLS-1$
		value.setDataType( "float" ); //$NON-NLS-1$
		chart.addColumnBinding( value, false );

		ChartWithAxes cm = ChartWithAxesImpl.create( );
		cm.setType( "Bar Chart" ); //$NON-NLS-1$
		// The get(0) calls here and below assume ChartWithAxesImpl.create supplies a base axis
		// that has an associated value axis.
		Axis xAxis = cm.getAxes( ).get( 0 );
		SeriesDefinition categories = SeriesDefinitionImpl.create( );
		categories.getSeries( ).add( SeriesImpl.create( ) );
		// The drill helpers read and replace this category query.
		categories.getDesignTimeSeries( ).getDataDefinition( ).add( QueryImpl.create( "data[\"Year\"]" ) ); //$NON-NLS-1$
		xAxis.getSeriesDefinitions( ).add( categories );
		SeriesDefinition values = SeriesDefinitionImpl.create( );
		values.getSeries( ).add( BarSeriesImpl.create( ) );
		values.getDesignTimeSeries( ).getDataDefinition( ).add( QueryImpl.create( "data[\"Sales\"]" ) ); //$NON-NLS-1$
		xAxis.getAssociatedAxes( ).get( 0 ).getSeriesDefinitions( ).add( values );
		// Without this property canDrill is false, as ChartDrillUtilTest shows by removing it.
		ChartUtil.setExtendedProperty( cm, ChartDrillUtil.EXTENDED_PROPERTY_DRILL_CATEGORY, "true" ); //$NON-NLS-1$
		// Stores the model in the item, where ChartItemUtil.getChartFromHandle finds it for the
		// helper calls that follow.
		chart.getReportItem( ).setProperty( "chart.instance", cm ); //$NON-NLS-1$
		return chart;
	}
}
