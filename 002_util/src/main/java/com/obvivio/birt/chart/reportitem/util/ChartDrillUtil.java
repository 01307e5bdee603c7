/*
 * Decides whether a chart report item may drill down or up along its category or series axis, and
 * performs the drill by rewriting a copy of the chart model along with the item's column bindings
 * and filters. Cube-bound items go through drillHandle, which moves to the neighbouring level of
 * the dimension's default hierarchy and edits the "cubeFilter" property. Items on a linked data
 * set go through LinkedDataSetDrillUtil.drillHandle, which steps along a drill-path column list
 * and edits the "filter" property. Both paths record each added filter's key in a
 * DrillTrackManager, which persists its stacks in an extended property of the chart so that a
 * later drill up removes the matching filter. The public drill methods copy the chart, obtain a
 * DrillInfo, write its expression into the category or series queries, set the processing flag and
 * store the copy back on the item; the class also builds a default drill chart title.
 */
package com.obvivio.birt.chart.reportitem.util;

import com.obvivio.birt.chart.reportitem.i18n.ActuateChartMessages;
import com.obvivio.birt.report.model.api.DrillPathHandle;
import com.obvivio.birt.report.model.api.LinkedDataModelDataSetHandle;
import com.ibm.icu.util.ULocale;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.ChartWithAxes;
import org.eclipse.birt.chart.model.ChartWithoutAxes;
import org.eclipse.birt.chart.model.attribute.AxisType;
import org.eclipse.birt.chart.model.attribute.DataType;
import org.eclipse.birt.chart.model.attribute.ExtendedProperty;
import org.eclipse.birt.chart.model.attribute.GroupingUnitType;
import org.eclipse.birt.chart.model.component.Axis;
import org.eclipse.birt.chart.model.component.Label;
import org.eclipse.birt.chart.model.data.Action;
import org.eclipse.birt.chart.model.data.Query;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.model.data.SeriesGrouping;
import org.eclipse.birt.chart.model.data.impl.QueryImpl;
import org.eclipse.birt.chart.model.impl.ChartModelHelper;
import org.eclipse.birt.chart.reportitem.api.ChartCubeUtil;
import org.eclipse.birt.chart.reportitem.api.ChartItemUtil;
import org.eclipse.birt.chart.reportitem.api.ChartReportItemHelper;
import org.eclipse.birt.chart.util.ChartExpressionUtil.ExpressionCodec;
import org.eclipse.birt.chart.util.ChartUtil;
import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.core.data.IColumnBinding;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.script.JavascriptEvalUtil;
import org.eclipse.birt.report.data.adapter.api.AdapterException;
import org.eclipse.birt.report.data.adapter.api.timeFunction.DateTimeUtility;
import org.eclipse.birt.report.model.api.CachedMetaDataHandle;
import org.eclipse.birt.report.model.api.ComputedColumnHandle;
import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.ElementFactory;
import org.eclipse.birt.report.model.api.Expression;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.FilterConditionElementHandle;
import org.eclipse.birt.report.model.api.MemberHandle;
import org.eclipse.birt.report.model.api.PropertyHandle;
import org.eclipse.birt.report.model.api.ResultSetColumnHandle;
import org.eclipse.birt.report.model.api.StructureFactory;
import org.eclipse.birt.report.model.api.elements.DesignChoiceConstants;
import org.eclipse.birt.report.model.api.elements.structures.ComputedColumn;
import org.eclipse.birt.report.model.api.elements.structures.FilterCondition;
import org.eclipse.birt.report.model.api.olap.CubeHandle;
import org.eclipse.birt.report.model.api.olap.HierarchyHandle;
import org.eclipse.birt.report.model.api.olap.LevelHandle;
import org.eclipse.birt.report.model.api.olap.TabularLevelHandle;
import org.eclipse.emf.common.util.EList;

public class ChartDrillUtil
{

	/**
	 * Joins bracketed level names into keys such as "[Time].[Year]", so binding expressions and
	 * target level expressions are compared by dimension and level names rather than by raw text.
	 */
	private static final String KEY_SEPARATOR = ".";

	/**
	 * When this or the series property below holds "true", isAutoDrill lets the two-argument
	 * canDrill succeed.
	 */
	public static final String EXTENDED_PROPERTY_DRILL_CATEGORY = "enable.drill.category"; //$NON-NLS-1$

	public static final String EXTENDED_PROPERTY_DRILL_SERIES = "enable.drill.series"; //$NON-NLS-1$

	public static final String PARAM_CATEGORY_VALUES = "categoryValues";
	public static final String PARAM_SERIES_VALUES = "seriesValues";

	/**
	 * A drill processing flag, set to true once the chart model has been
	 * drilled.
	 */
	public static final String EXTENDED_PROPERTY_DRILL_PROCESSING = "enable.drill.proc_"; //$NON-NLS-1$

	public static final String EXTENDED_PROPERTY_AUTO_FILTER = "enable.drill.filter_"; //$NON-NLS-1$

	/**
	 * True when the item is bound to a cube, or uses a linked data set whose linked data model has
	 * at least one drill path. In either case the item must neither share another item's cube
	 * query nor be shared by another item.
	 */
	public static boolean canDrill( ExtendedItemHandle eih )
	{
		boolean canDrillLinkedDS = ActuateChartItemUtil.isUsingLinkedDataSet( eih );
		// The drill-path test only narrows the flag when the item's own data set is a linked data
		// model set; otherwise the linked-data-set result is kept as returned.
		if ( canDrillLinkedDS && eih.getDataSet( ) instanceof LinkedDataModelDataSetHandle )
		{
			List<?> drillPaths = ( (LinkedDataModelDataSetHandle) eih.getDataSet( ) ).getLinkedDataModel( )
					.getDrillPaths( );
			if ( drillPaths != null && drillPaths.size( ) > 0 )
			{
				canDrillLinkedDS = true;
			}
			else
			{
				canDrillLinkedDS = false;
			}
		}

		return ( ActuateChartItemUtil.getBindingCubeHandle( eih ) != null || canDrillLinkedDS )
				&& !ActuateChartItemUtil.isSharingCubeQuery( eih )
				&& !ActuateChartItemUtil.isBeingShared( eih );
	}

	/**
	 * Adds chart-level conditions to the item check: Gantt, Meter, plot and axis charts are
	 * refused, and at least one drill extended property must be enabled. The cheap type
	 * comparisons come first, so the binding checks are skipped for refused types.
	 */
	public static boolean canDrill( ExtendedItemHandle handle, Chart cm )
	{
		return !"Gantt Chart".equals( cm.getType( ) )
				&& !"Meter Chart".equals( cm.getType( ) )
				&& !ChartCubeUtil.isPlotChart( handle )
				&& !ChartCubeUtil.isAxisChart( handle )
				&& canDrill( handle )
				&& isAutoDrill( cm );
	}

	/**
	 * A missing property counts as false; Boolean.valueOf accepts "true" in any letter case and
	 * treats every other text as false.
	 */
	private static boolean isAutoDrill( Chart cm )
	{
		ExtendedProperty category = ChartUtil.getExtendedProperty( cm,
				EXTENDED_PROPERTY_DRILL_CATEGORY );
		String value = category == null ? null : category.getValue( );
		ExtendedProperty series = ChartUtil.getExtendedProperty( cm,
				EXTENDED_PROPERTY_DRILL_SERIES );
		String optionalYValue = series == null ? null : series.getValue( );
		if ( ( value != null && Boolean.valueOf( value ).booleanValue( ) )
				|| ( optionalYValue != null && Boolean.valueOf( optionalYValue )
						.booleanValue( ) ) )
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns false when the item has no chart model. Otherwise it checks the chart type, the
	 * category drill state and the item-level conditions, then asks whether the category
	 * expression's dimension has a level to move down to. The final false argument selects
	 * downward, as opposed to true in the drill-up checks.
	 */
	public static boolean canDrillDownCategory( ExtendedItemHandle eih )
	{
		Chart cm = getChartModel( eih );
		if ( cm == null )
		{
			return false;
		}

		if ( checkChartType( cm )
				&& ActuateChartItemUtil.checkDrillCategoryState( cm )
				&& canDrill( eih ) )
		{
			return ActuateChartItemUtil.checkDimensionLevels( eih,
					ActuateChartItemUtil.getCategoryExpression( cm, eih ),
					false );
		}

		return false;
	}

	/**
	 * Same as the category check, but tests the series drill state and the series expression's
	 * dimension levels.
	 */
	public static boolean canDrillDownSeries( ExtendedItemHandle eih )
	{
		Chart cm = getChartModel( eih );
		if ( cm == null )
		{
			return false;
		}

		if ( checkChartType( cm )
				&& ActuateChartItemUtil.checkDrillSeriesState( cm )
				&& canDrill( eih ) )
		{
			return ActuateChartItemUtil.checkDimensionLevels( eih,
					ActuateChartItemUtil.getSeriesExpression( cm, eih ),
					false );
		}

		return false;
	}

	/**
	 * Upward counterpart of canDrillDownCategory. The last argument to the level check is true,
	 * and the shared-cube-query condition is tested before the full canDrill check.
	 */
	public static boolean canDrillUpCategory( ExtendedItemHandle eih )
	{
		Chart cm = getChartModel( eih );
		if ( cm == null )
		{
			return false;
		}

		if ( checkChartType( cm )
				&& ActuateChartItemUtil.checkDrillCategoryState( cm )
				&& !ActuateChartItemUtil.isSharingCubeQuery( eih )
				&& canDrill( eih ) )
		{
			return ActuateChartItemUtil.checkDimensionLevels( eih,
					ActuateChartItemUtil.getCategoryExpression( cm, eih ),
					true );
		}

		return false;
	}

	/**
	 * Upward counterpart for the series axis; the item-level conditions, including the sharing
	 * tests, come from canDrill.
	 */
	public static boolean canDrillUpSeries( ExtendedItemHandle eih )
	{
		Chart cm = getChartModel( eih );
		if ( cm == null )
		{
			return false;
		}

		if ( checkChartType( cm )
				&& ActuateChartItemUtil.checkDrillSeriesState( cm )
				&& canDrill( eih ) )
		{
			return ActuateChartItemUtil.checkDimensionLevels( eih,
					ActuateChartItemUtil.getSeriesExpression( cm, eih ),
					true );
		}

		return false;
	}

	/**
	 * Retrieves max drill-up levels for a certain category expression.
	 * 
	 * @param eih
	 *            report item handle
	 * @return drill-up levels
	 */
	public static int getDrillUpCategoryLevels( ExtendedItemHandle eih )
	{
		// Returns 0 for a missing chart model or any failed condition. Unlike canDrill, this
		// requires a cube binding or a linked data set used directly by the item, and it does not
		// consult the drill-path count or the chart's extended drill properties.
		Chart cm = getChartModel( eih );
		if ( cm == null )
		{
			return 0;
		}

		if ( checkChartType( cm )
				&& ActuateChartItemUtil.checkDrillCategoryState( cm )
				&& !ActuateChartItemUtil.isSharingCubeQuery( eih )
				&& ( ActuateChartItemUtil.getBindingCubeHandle( eih ) != null || ActuateChartItemUtil.isUsingLinkedDataSetDirectly( eih ) ) )
		{
			int[] drillLevels = ActuateChartItemUtil.getDrillLevels( eih,
					ActuateChartItemUtil.getCategoryExpression( cm, eih ) );
			// The answer is the second element of the pair that the level helper returns for the
			// current category expression.
			return drillLevels[1];
		}

		return 0;
	}

	/**
	 * Retrieves max drill-up levels for a certain series expression.
	 * 
	 * @param eih
	 *            report item handle
	 * @return drill-up levels
	 */
	public static int getDrillUpSeriesLevels( ExtendedItemHandle eih )
	{
		// Series counterpart of getDrillUpCategoryLevels; it returns the second element of the
		// level pair for the series expression.
		Chart cm = getChartModel( eih );
		if ( cm == null )
		{
			return 0;
		}

		if ( checkChartType( cm )
				&& ActuateChartItemUtil.checkDrillSeriesState( cm )
				&& !ActuateChartItemUtil.isSharingCubeQuery( eih )
				&& ( ActuateChartItemUtil.getBindingCubeHandle( eih ) != null || ActuateChartItemUtil.isUsingLinkedDataSetDirectly( eih ) ) )
		{
			int[] drillLevels = ActuateChartItemUtil.getDrillLevels( eih,
					ActuateChartItemUtil.getSeriesExpression( cm, eih ) );
			return drillLevels[1];
		}

		return 0;
	}

	public static void drillDownCategory( ExtendedItemHandle eih,
			String categoryData ) throws BirtException
	{
		// Works on a copy so that the stored model is unchanged until the drilled copy is written
		// back as "chart.instance" at the end. The categoryData value becomes the equality operand
		// of the new drill-down filter.
		Chart cm = ( getChartModel( eih ) ).copyInstance( );
		String expr = ActuateChartItemUtil.getCategoryExpression( cm );

		ChartDrillUtil.DrillInfo drillInfo = drillHandle( eih,
				cm,
				expr,
				categoryData,
				true,
				false );

		// The new binding query replaces the first category query, and the processing flag marks
		// the copy as drilled before it is stored.
		setCategoryExpression( cm, drillInfo );
		updateDrillProcFlag( cm );

		eih.getReportItem( )
				.setProperty( "chart.instance", cm ); //$NON-NLS-1$
	}

	/**
	 * Series counterpart of drillDownCategory; seriesName is the clicked series value used as the
	 * filter operand.
	 */
	public static void drillDownSeries( ExtendedItemHandle eih,
			String seriesName ) throws BirtException
	{
		Chart cm = ( getChartModel( eih ) ).copyInstance( );
		String expr = ActuateChartItemUtil.getSeriesExpression( cm );

		ChartDrillUtil.DrillInfo drillInfo = drillHandle( eih,
				cm,
				expr,
				seriesName,
				false,
				false );

		setSeriesExpression( cm, drillInfo );
		updateDrillProcFlag( cm );

		eih.getReportItem( )
				.setProperty( "chart.instance", cm ); //$NON-NLS-1$
	}

	/**
	 * Drills the category axis up by a single level.
	 */
	public static void drillUpCategory( ExtendedItemHandle eih )
			throws BirtException
	{
		drillUpCategory( eih, 1 );
	}

	/**
	 * A level count below 1 returns at once, leaving the chart, bindings and filters untouched.
	 */
	public static void drillUpCategory( ExtendedItemHandle eih, int drillUpLevel )
			throws BirtException
	{
		if ( drillUpLevel < 1 )
		{
			return;
		}

		Chart cm = ( getChartModel( eih ) ).copyInstance( );
		String expr = ActuateChartItemUtil.getCategoryExpression( cm );

		// drillUpHandle applies the steps one at a time on the same copy, each removing one
		// tracked filter.
		ChartDrillUtil.DrillInfo drillInfo = drillUpHandle( eih,
				cm,
				expr,
				true,
				drillUpLevel );

		setCategoryExpression( cm, drillInfo );
		updateDrillProcFlag( cm );

		eih.getReportItem( )
				.setProperty( "chart.instance", cm ); //$NON-NLS-1$
	}

	/**
	 * Drills the series axis up by a single level.
	 */
	public static void drillUpSeries( ExtendedItemHandle eih )
			throws BirtException
	{
		drillUpSeries( eih, 1 );
	}

	/**
	 * Series counterpart of the multi-level category drill up; counts below 1 do nothing.
	 */
	public static void drillUpSeries( ExtendedItemHandle eih, int drillUpLevel )
			throws BirtException
	{
		if ( drillUpLevel < 1 )
		{
			return;
		}

		Chart cm = ( getChartModel( eih ) ).copyInstance( );
		String expr = ActuateChartItemUtil.getSeriesExpression( cm );

		ChartDrillUtil.DrillInfo drillInfo = drillUpHandle( eih,
				cm,
				expr,
				false,
				drillUpLevel );

		setSeriesExpression( cm, drillInfo );
		updateDrillProcFlag( cm );

		eih.getReportItem( )
				.setProperty( "chart.instance", cm ); //$NON-NLS-1$
	}

	/**
	 * Reads the chart model held by the report item. The can-drill checks treat a null result as
	 * "cannot drill".
	 */
	private static Chart getChartModel( ExtendedItemHandle eih )
	{
		return ChartItemUtil.getChartFromHandle( eih );
	}

	/**
	 * Matches by prefix, so every type name starting with "Meter" or "Gantt" is refused. The type
	 * must not be null.
	 */
	public static boolean checkChartType( Chart cm )
	{
		String type = cm.getType( );
		return !( type.startsWith( "Meter" ) || type.startsWith( "Gantt" ) );
	}

	/**
	 * Cube drill step: it finds the binding named by query and moves to the next (down) or
	 * previous (up) level of its dimension's default hierarchy. It reuses or creates a binding for
	 * that level, then adds or removes a cube filter and adjusts the category axis type. Returns
	 * null when no level can be reached.
	 */
	protected static DrillInfo drillHandle( ExtendedItemHandle eih, Chart cm,
			String query, String drillValue, boolean isDrillCategory,
			boolean isDrillUp ) throws BirtException
	{
		// Linked data set items use their own filter property and drill-path level lists, so they
		// take the nested class's path.
		if ( isLinkedDataSet( eih ) )
		{
			return LinkedDataSetDrillUtil.drillHandle( eih,
					cm,
					query,
					drillValue,
					isDrillCategory,
					isDrillUp );
		}

		LevelHandle levelHandle = null;
		String timeType = null;
		ExpressionCodec exprCodec = ChartModelHelper.instance( )
				.createExpressionCodec( );
		// Null when the query does not reference a cube binding. In that case no binding is
		// matched, levelHandle stays null and the method returns null.
		String bindingName = exprCodec.getCubeBindingName( query, true );

		ComputedColumnHandle currentBinding = null;

		CubeHandle cube = ActuateChartItemUtil.getBindingCubeHandle( eih );
		String levelAttribute = null;
		if ( bindingName != null && cube != null )
		{
			// loadExpression fills the codec with the matching binding's expression, so
			// getLevelNames returns the dimension name first and the level name second, followed
			// by an attribute name when present.
			Iterator<ComputedColumnHandle> iterator = ChartItemUtil.getAllColumnBindingsIterator( eih );
			while ( iterator.hasNext( ) )
			{
				ComputedColumnHandle binding = iterator.next( );
				if ( binding.getName( ).equals( bindingName ) )
				{
					currentBinding = binding;
					ChartItemUtil.loadExpression( exprCodec, binding );
					if ( exprCodec.isDimensionExpresion( ) )
					{
						String[] levels = exprCodec.getLevelNames( );
						String dimensionName = levels[0];
						// A date-time or date binding with a third name (the level attribute) is
						// drilled as a date-time attribute.
						boolean isDatetimeAttr = levels.length > 2
								&& ( binding.getDataType( ).equals( "date-time" )
								|| binding.getDataType( ).equals( "date" ) );
						if ( isDatetimeAttr )
						{
							levelAttribute = levels[2];
						}
						// Only the dimension's default hierarchy is searched, and the dimension
						// named by the binding is expected to exist in the bound cube.
						HierarchyHandle hierarchy = cube.getDimension( dimensionName )
								.getDefaultHierarchy( );
						int levelCount = hierarchy.getLevelCount( );
						// A hierarchy with a single level has nowhere to move, so levelHandle
						// stays null and the method returns null below.
						if ( levelCount > 1 )
						{
							String levelName = levels[1];
							int levelIndex = hierarchy.getLevel( levelName )
									.getIndex( );
							// The target is the adjacent index. For example, in a Year, Quarter,
							// Month hierarchy sitting at Quarter (index 1), drilling down selects
							// index 2 (Month) and drilling up selects index 0 (Year).
							levelHandle = hierarchy.getLevel( isDrillUp ? levelIndex - 1
									: levelIndex + 1 );

							if ( isDatetimeAttr )
							{
								// Drill down takes the current level's date-time type, because
								// that type later picks the week path and the portion taken from
								// the clicked value.
								if ( isDrillUp )
								{
									timeType = levelHandle.getDateTimeLevelType( );
								}
								else
								{
									timeType = hierarchy.getLevel( levels[1] )
											.getDateTimeLevelType( );
								}
							}
						}
					}
					// The loop stops at the first name match, even when that binding does not hold
					// a dimension expression.
					break;
				}
			}
		}

		if ( levelHandle == null ) // cannot drill, no level or only one level.
		{
			return null;
		}

		// Looks for an existing binding on the target level by comparing bracket keys, so an
		// equivalent expression with different formatting still matches. The first binding with a
		// matching key wins.
		String targetBindingName = null;
		String targetBindingDataType = null;
		String targetBindingExpr = ChartCubeUtil.createDimensionExpression( levelHandle );
		String targetKey = generateJSExprKey( targetBindingExpr, exprCodec );

		Iterator<ComputedColumnHandle> bindings = ChartItemUtil.getAllColumnBindingsIterator( eih );
		while ( bindings.hasNext( ) )
		{
			ComputedColumnHandle column = bindings.next( );
			String colKey = generateExprKey( column, exprCodec );
			if ( targetKey.equals( colKey ) )
			{
				targetBindingName = column.getName( );
				targetBindingDataType = column.getDataType( );
				break;
			}
		}

		boolean useAttribute = false;
		// For date-time attribute bindings, a binding on the same attribute of the target level is
		// preferred. When one is found it replaces the level binding, and useAttribute stops the
		// axis type change below.
		if ( levelAttribute != null )
		{
			String targetAttributeBindingExpr = ChartCubeUtil.createDimensionExpression( levelHandle,
					levelAttribute );
			String targetAttributeKey = generateJSExprKey( targetAttributeBindingExpr,
					exprCodec );
			Iterator<ComputedColumnHandle> attributeBindings = ChartItemUtil.getAllColumnBindingsIterator( eih );
			while ( attributeBindings.hasNext( ) )
			{
				ComputedColumnHandle column = attributeBindings.next( );
				String colKey = generateExprKey( column, exprCodec );
				if ( targetAttributeKey.equals( colKey ) )
				{
					targetBindingName = column.getName( );
					targetBindingExpr = targetAttributeBindingExpr;
					targetKey = targetAttributeKey;
					useAttribute = true;
					break;
				}
			}
		}

		// No binding exists for the target level, so one named after the level is added to the
		// item, carrying the level's data type. A tabular level with a non-blank display column is
		// typed as string instead, since its values are display text. The added binding remains on
		// the item after later drill ups.
		if ( targetBindingName == null )
		{
			ComputedColumn column = StructureFactory.newComputedColumn( eih,
					ChartCubeUtil.createLevelBindingName( levelHandle ) );
			column.setDataType( levelHandle.getDataType( ) );
			if ( ( levelHandle instanceof TabularLevelHandle )
					&& ( (TabularLevelHandle) levelHandle ).getDisplayColumnName( ) != null
					&& ( (TabularLevelHandle) levelHandle ).getDisplayColumnName( )
							.trim( )
							.length( ) > 0 )
			{
				column.setDataType( DesignChoiceConstants.COLUMN_DATA_TYPE_STRING );
			}
			column.setExpression( targetBindingExpr );
			eih.addColumnBinding( column, false );
			targetBindingName = column.getName( );
		}

		// The returned query refers to the target binding by name as a data expression, and it
		// becomes the new category or series definition.
		String targetBindingQuery = ExpressionUtil.createJSDataExpression( targetBindingName );

		PropertyHandle propHandle = eih.getPropertyHandle( "cubeFilter" ); //$NON-NLS-1$
		// Loads the drill key stacks stored on cm. Each push or pop rewrites that stored property
		// at once, so the copy written back by the caller carries the updated history.
		DrillTrackManager drillTrack = new DrillTrackManager( cm );
		if ( isDrillUp )
		{
			// remove last drill-down filters.
			if ( !drillTrack.isEmpty( isDrillCategory ) )
			{
				// Pops this axis's newest key and scans the filters from the end, removing the
				// newest filter whose key matches. If nothing matches, the scan reaches index 0
				// and removes the first filter, so exactly one filter goes when the list is
				// non-empty.
				String lastFilterKey = drillTrack.pop( isDrillCategory );
				List<FilterConditionElementHandle> filters = propHandle.getListValue( );

				if ( lastFilterKey != null && !filters.isEmpty( ) )
				{
					for ( int i = filters.size( ) - 1; i >= 0; i-- )
					{
						FilterConditionElementHandle filter = filters.get( i );
						String filterKey = generateFilterKey( filter );
						if ( lastFilterKey.equals( filterKey ) )
						{
							propHandle.removeItem( i );
							break;
						}
						else if ( i == 0 )
						{					
							// no tracked key matched, remove the first filter anyhow.
							propHandle.removeItem( i );
						}
					}
				}
			}
		}
		else
		{
			FilterConditionElementHandle filter = new ElementFactory( eih.getModule( ) ).newFilterConditionElement( );
			// The codec is reloaded from the original query because the binding searches above
			// left other expressions in it. The filter therefore tests the current level's value,
			// the one the user clicked.
			exprCodec.decode( query ); // Use original query to decode.
			String filterExpr = exprCodec.getExpression( );

			Object filterValue = drillValue;
			// Week levels filter on the level binding with the week portion
			// of the drill value.
			if ( isWeekDatetimeType( timeType ) )
			{
				ChartItemUtil.loadExpression( exprCodec, currentBinding );
				String[] levelNames = exprCodec.getLevelNames( );
				String exprs = ExpressionUtil.createJSDimensionExpression( levelNames[0],
						levelNames[1] );
				Iterator<ComputedColumnHandle> exprBindings = ChartItemUtil.getAllColumnBindingsIterator( eih );
				while ( exprBindings.hasNext( ) )
				{
					ComputedColumnHandle column = exprBindings.next( );
					if ( exprs.equals( column.getExpression( ) ) )
					{
						filterExpr = ExpressionUtil.createJSDataExpression( column.getName( ) );
						break;
					}
				}

				filterValue = DateTimeUtility.getPortion( drillValue,
						timeType,
						null );
			}

			filter.setExpressionProperty( FilterConditionElementHandle.EXPR_PROP,
					new Expression( filterExpr, exprCodec.getType( ) ) );

			// A null clicked value becomes an is-null test with no operand; any other value
			// becomes an equality test against that value as a constant expression.
			if ( drillValue == null )
			{
				filter.setProperty( FilterConditionElementHandle.OPERATOR_PROP,
						DesignChoiceConstants.FILTER_OPERATOR_NULL );
			}
			else
			{
				filter.setProperty( FilterConditionElementHandle.OPERATOR_PROP,
						DesignChoiceConstants.FILTER_OPERATOR_EQ );
				List<Expression> listValue = new ArrayList<Expression>( 1 );
				listValue.add( new Expression( filterValue, "constant" ) ); //$NON-NLS-1$
				filter.getValue1ExpressionList( ).setListValue( listValue );
			}
			propHandle.add( filter );

			// The key is built after the expression, operator and value are set, so a later drill
			// up can recognise this filter by the same concatenation.
			drillTrack.push( isDrillCategory, generateFilterKey( filter ) );
		}

		// Only the category axis of an axis chart is retyped, and not when an attribute binding
		// was chosen. A newly created binding has no recorded type, so the comparison with null
		// also counts as a change.
		if ( isDrillCategory && !useAttribute && cm instanceof ChartWithAxes
				&& currentBinding != null )
		{
			if ( !currentBinding.getDataType( ).equals( targetBindingDataType ) )
			{
				// String and blob levels give a text axis; decimal, float, integer and boolean
				// give a linear axis. Other types, such as dates, keep the text default. The first
				// axis of the chart is the base (category) axis.
				AxisType axisType = AxisType.TEXT_LITERAL;
				String dataType = levelHandle.getDataType( );
				if ( dataType.equals( DesignChoiceConstants.COLUMN_DATA_TYPE_STRING )
						|| dataType.equals( DesignChoiceConstants.COLUMN_DATA_TYPE_BLOB ) )
				{
					axisType = AxisType.TEXT_LITERAL;
				}
				else if ( dataType.equals( DesignChoiceConstants.COLUMN_DATA_TYPE_DECIMAL )
						|| dataType.equals( DesignChoiceConstants.COLUMN_DATA_TYPE_FLOAT )
						|| dataType.equals( DesignChoiceConstants.COLUMN_DATA_TYPE_INTEGER )
						|| dataType.equals( DesignChoiceConstants.COLUMN_DATA_TYPE_BOOLEAN ) )
				{
					axisType = AxisType.LINEAR_LITERAL;
				}

				( (ChartWithAxes) cm ).getAxes( ).get( 0 ).setType( axisType );
			}
		}

		// Marked as not linked, so setCategoryExpression and setSeriesExpression leave the chart's
		// grouping settings alone.
		DrillInfo drillInfo = new DrillInfo( false );
		drillInfo.expression = targetBindingQuery;
		return drillInfo;
	}

	/**
	 * Week-of-month and week-of-year levels are the only ones whose drill-down filter is rewritten
	 * to use a week portion.
	 */
	private static boolean isWeekDatetimeType( String timeType )
	{
		return "week-of-month".equals( timeType ) //$NON-NLS-1$
				|| "week-of-year".equals( timeType ); //$NON-NLS-1$
	}

	/**
	 * Maps each binding name to its handle. A later binding with the same name overwrites an
	 * earlier one.
	 */
	private static Map<String, ComputedColumnHandle> getBindingsMap( ExtendedItemHandle eih )
	{
		Map<String, ComputedColumnHandle> bindingMaps = new HashMap<String, ComputedColumnHandle>( );
		Iterator<ComputedColumnHandle> iter = ChartItemUtil.getAllColumnBindingsIterator( eih );
		while ( iter.hasNext( ) )
		{
			ComputedColumnHandle b = iter.next( );
			bindingMaps.put( b.getName( ), b );
		}
		return bindingMaps;
	}

	/**
	 * The key is the string forms of expression, operator and first value, joined with no
	 * separator. It identifies a drill filter inside the cube filter list.
	 */
	private static String generateFilterKey( FilterConditionElementHandle filter )
	{
		return filter.getExpr( ) + filter.getOperator( ) + filter.getValue1( );
	}

	/**
	 * Same key for the structure-based filters of linked data sets, so keys pushed and keys
	 * compared always come from the same kind of filter object.
	 */
	private static String generateFilterKey( FilterCondition filter )
	{
		return filter.getExpr( ) + filter.getOperator( ) + filter.getValue1( );
	}

	/**
	 * Sets the codec to JavaScript, then builds a key from the expression's level names. For
	 * example, names Time, Year and null give "[Time].[Year]", since the loop stops at the first
	 * null. Returns an empty key for a non-dimension expression.
	 */
	private static String generateJSExprKey( String expr, ExpressionCodec codec )
	{
		StringBuilder sb = new StringBuilder( );
		codec.setType( "javascript" ); //$NON-NLS-1$
		if ( !codec.isDimensionExpresion( expr ) )
		{
			return "";
		}
		String[] names = codec.getLevelNames( expr );
		for ( int i = 0; i < names.length && names[i] != null; i++ )
		{
			if ( i > 0 )
			{
				sb.append( KEY_SEPARATOR );
			}
			sb.append( "[" + names[i] + "]" ); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return sb.toString( );
	}

	/**
	 * Builds the same bracket key from a binding's expression. It returns an empty key when the
	 * expression cannot be loaded or is not a dimension expression.
	 */
	private static String generateExprKey( ComputedColumnHandle columnHandle,
			ExpressionCodec codec )
	{
		StringBuilder sb = new StringBuilder( );
		if ( ChartItemUtil.loadExpression( codec, columnHandle ) )
		{
			if ( !codec.isDimensionExpresion( ) )
			{
				return "";
			}
			String[] names = codec.getLevelNames( );
			for ( int i = 0; i < names.length && names[i] != null; i++ )
			{
				if ( i > 0 )
				{
					sb.append( KEY_SEPARATOR );
				}
				sb.append( "[" + names[i] + "]" ); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return sb.toString( );
	}

	/**
	 * Returns null when the first step already has no level above. The query argument is replaced
	 * by each step's result so the next step starts from the level just reached; the caller writes
	 * the final expression again.
	 */
	protected static DrillInfo drillUpHandle( ExtendedItemHandle eih, Chart cm,
			String query, boolean isDrillCategory, int drillUpLevels )
			throws BirtException
	{
		DrillInfo drillInfo = null;

		// Each step reloads the drill track from the chart, pops one filter and drills up from the
		// level the previous step reached, which is set on the chart for the next step. Only the
		// last step's DrillInfo is returned; the steps stop at the top level, which has no parent.
		for ( int i = 0; i < drillUpLevels; i++ )
		{
			DrillInfo step = drillHandle( eih,
					cm,
					query,
					null,
					isDrillCategory,
					true );
			// No further parent level exists. The filters removed and the expressions set by
			// earlier steps stay in place.
			if ( step == null )
			{
				break;
			}
			drillInfo = step;
			if ( isDrillCategory )
			{
				setCategoryExpression( cm, drillInfo );
			}
			else
			{
				setSeriesExpression( cm, drillInfo );
			}
			query = drillInfo.expression;
		}

		return drillInfo;
	}

	/**
	 * Replaces the first query of the first base series definition, or adds one if there is none.
	 * For linked data sets with a date group type, it also enables date-time grouping at the
	 * matching unit.
	 */
	protected static void setCategoryExpression( Chart cm, DrillInfo drillInfo )
	{
		String newExpr = drillInfo.expression;
		SeriesDefinition baseSd = ChartUtil.getBaseSeriesDefinitions( cm )
				.get( 0 );
		List<Query> queries = baseSd.getDesignTimeSeries( )
				.getDataDefinition( );
		if ( queries.isEmpty( ) )
		{
			queries.add( QueryImpl.create( newExpr ) );
		}
		else
		{
			queries.get( 0 ).setDefinition( newExpr );
		}
		if ( drillInfo.isLinkedDataSet( ) && drillInfo.getGroupType( ) != null )
		{
			baseSd.getGrouping( ).setEnabled( true );
			baseSd.getGrouping( ).setGroupType( DataType.DATE_TIME_LITERAL );
			LinkedDataSetDrillUtil.setGroupType( cm,
					drillInfo.groupType,
					true );
		}
	}

	/**
	 * Every orthogonal series definition gets the same series query. For linked date drills, each
	 * existing grouping is switched to date-time, and setGroupType sets the unit on all series
	 * definitions.
	 */
	protected static void setSeriesExpression( Chart cm, DrillInfo drillInfo )
	{
		String newExpr = drillInfo.expression;
		for ( SeriesDefinition vsd : ChartUtil.getAllOrthogonalSeriesDefinitions( cm ) )
		{
			Query query = vsd.getQuery( );
			query.setDefinition( newExpr );

			if ( drillInfo.isLinkedDataSet( )
					&& drillInfo.getGroupType( ) != null )
			{
				if ( query.getGrouping( ) != null )
				{
					query.getGrouping( ).setEnabled( true );
					query.getGrouping( ).setGroupType( DataType.DATE_TIME_LITERAL );
				}
				LinkedDataSetDrillUtil.setGroupType( cm,
						drillInfo.groupType,
						false );
			}
		}
	}

	/**
	 * Stores "true" under the processing property on the drilled copy of the chart.
	 */
	protected static void updateDrillProcFlag( Chart cm )
	{
		ChartUtil.setExtendedProperty( cm,
				EXTENDED_PROPERTY_DRILL_PROCESSING,
				Boolean.TRUE.toString( ) );
	}

	/**
	 * Builds the title from the item's own chart model, with a null locale passed to the message
	 * lookup.
	 */
	public static String getDefaultTitle( ExtendedItemHandle eih )
	{
		Chart cm = getChartModel( eih );
		return getDefaultTitle( eih, cm, null );
	}

	/**
	 * Passes whether a cube is bound, so that cube bindings are titled by measure and level names
	 * instead of binding names.
	 */
	public static String getDefaultTitle( ExtendedItemHandle eih, Chart cm,
			ULocale locale )
	{
		Iterator<ComputedColumnHandle> bindings = ChartItemUtil.getAllColumnBindingsIterator( eih );
		return getDefaultTitle( cm,
				bindings,
				ActuateChartItemUtil.getBindingCubeHandle( eih ) != null,
				locale );
	}

	/**
	 * Builds a title from the measure, category and series names. Each name is the binding name,
	 * replaced by the cube measure or level name when a cube is used, and then by a non-empty
	 * display name, which takes priority.
	 */
	protected static String getDefaultTitle( Chart cm,
			Iterator<ComputedColumnHandle> bindings, boolean bCubeUsed,
			ULocale locale )
	{
		ExpressionCodec exprCodec = ChartModelHelper.instance( )
				.createExpressionCodec( );
		String[] bindingNames = getBindingNamesFromQuery( cm,
				exprCodec,
				bCubeUsed );

		String measure = "";
		String category = "";
		String series = "";

		String otherMeasure = "";

		// Without a series binding, a second value series on the first Y axis may supply a second
		// measure for the title.
		boolean noSeries = bindingNames[2].length( ) == 0;
		String[] otherNames = new String[0];
		if ( noSeries ) // look for a second measure on the first Y axis
		{
			otherNames = getFirstYAxisBindingNamesFromQuery( cm,
					exprCodec,
					bCubeUsed );
		}

		while ( bindings.hasNext( ) )
		{
			ComputedColumnHandle cc = bindings.next( );
			String displayName = cc.getDisplayName( );
			// An empty display name is treated as absent, so the binding or cube name is kept.
			if ( displayName != null && displayName.length( ) == 0 )
			{
				displayName = null;
			}

			// The branches are exclusive, so a binding used in two roles only fills the first; the
			// copies after the loop fill the other role.
			if ( cc.getName( ).equals( bindingNames[0] ) )
			{
				measure = cc.getName( );
				if ( bCubeUsed )
				{
					ChartItemUtil.loadExpression( exprCodec, cc );
					if ( exprCodec.isMeasureExpresion( ) )
					{
						measure = exprCodec.getMeasureName( );
					}
				}
				if ( displayName != null )
				{
					measure = displayName;
				}
			}
			else if ( cc.getName( ).equals( bindingNames[1] ) )
			{
				category = cc.getName( );
				if ( bCubeUsed )
				{
					ChartItemUtil.loadExpression( exprCodec, cc );
					if ( exprCodec.isDimensionExpresion( ) )
					{
						String[] levels = exprCodec.getLevelNames( );
						// For a dimension binding the level name, the second of the level names,
						// is shown instead of the binding name.
						category = levels[1];
					}
				}
				if ( displayName != null )
				{
					category = displayName;
				}
			}
			else if ( cc.getName( ).equals( bindingNames[2] ) )
			{
				series = cc.getName( );
				if ( bCubeUsed )
				{
					ChartItemUtil.loadExpression( exprCodec, cc );
					if ( exprCodec.isDimensionExpresion( ) )
					{
						String[] levels = exprCodec.getLevelNames( );
						series = levels[1];
					}
				}
				if ( displayName != null )
				{
					series = displayName;
				}
			}

			if ( noSeries )
			{
				if ( otherNames.length > 1 && cc.getName( ).equals( otherNames[1] ) )
				{
					otherMeasure = cc.getName( );
					if ( bCubeUsed )
					{
						ChartItemUtil.loadExpression( exprCodec, cc );
						if ( exprCodec.isMeasureExpresion( ) )
						{
							otherMeasure = exprCodec.getMeasureName( );
						}
					}
					if ( displayName != null )
					{
						otherMeasure = displayName;
					}
				}
			}
		}

		if ( bindingNames[0].equals( bindingNames[1] ) )
		{
			category = measure;
		}
		if ( bindingNames[0].equals( bindingNames[2] ) )
		{
			series = measure;
		}
		if ( bindingNames[1].equals( bindingNames[2] ) )
		{
			series = category;
		}

		// Picks a localized pattern by which names are present. For example, measure Sales and
		// category Year with no series use the no-series pattern with (Sales, Year). Category Year
		// and series Region without a measure give "Year, Region".
		if ( series.length( ) == 0 )
		{
			if ( category.length( ) == 0 )
			{
				return measure;
			}
			else
			{
				if ( measure.length( ) == 0 )
				{
					return category;
				}
				else
				{
					if ( otherMeasure.length( ) > 0 )
					{
						return ActuateChartMessages.getString( locale,
								"DefaultDrillChartTitleWithoutSeriesWith2Exprs", //$NON-NLS-1$
								measure,
								otherMeasure,
								category );
					}
					return ActuateChartMessages.getString( locale,
							"DefaultDrillChartTitleWithoutSeries", //$NON-NLS-1$
							measure,
							category );
				}
			}
		}
		else
		{
			// With a series but no category, the no-series pattern is reused, with the series name
			// in the category slot.
			if ( category.length( ) == 0 )
			{
				if ( measure.length( ) == 0 )
				{
					return series;
				}
				else
				{
					return ActuateChartMessages.getString( locale,
							"DefaultDrillChartTitleWithoutSeries", //$NON-NLS-1$
							measure,
							series );
				}
			}
			else
			{
				if ( measure.length( ) == 0 )
				{
					return category + ", " + series; //$NON-NLS-1$
				}
				else
				{
					return ActuateChartMessages.getString( locale,
							"DefaultDrillChartTitle", //$NON-NLS-1$
							measure,
							category,
							series );
				}
			}
		}
	}

	/**
	 * Resolves the binding names of the value series on the first Y axis. For axis charts this is
	 * the first axis associated with the first base axis; for charts without axes it is the series
	 * under the first base series definition. Series without a data definition are skipped.
	 */
	protected static String[] getFirstYAxisBindingNamesFromQuery( Chart cm,
			ExpressionCodec exprCodec, boolean bCubeUsed )
	{
		List<SeriesDefinition> vsds = new ArrayList<SeriesDefinition>( );
		if ( cm instanceof ChartWithAxes )
		{
			EList<Axis> axisList = ( (ChartWithAxes) cm ).getAxes( )
					.get( 0 )
					.getAssociatedAxes( );
			vsds.addAll( axisList.get( 0 ).getSeriesDefinitions( ) );
		}
		else if ( cm instanceof ChartWithoutAxes )
		{
			vsds.addAll( ( (ChartWithoutAxes) cm ).getSeriesDefinitions( )
					.get( 0 )
					.getSeriesDefinitions( ) );
		}

		List<String> names = new ArrayList<String>( 2 );
		String bindingMeasure = null;
		for ( SeriesDefinition vsd : vsds )
		{
			if ( vsd.getDesignTimeSeries( ).getDataDefinition( ).size( ) == 0 )
			{
				continue;
			}
			Query queryMeasure = vsd.getDesignTimeSeries( )
					.getDataDefinition( )
					.get( 0 );
			bindingMeasure = convertBindingName( queryMeasure,
					exprCodec,
					bCubeUsed );

			// An unresolved name still takes a slot as an empty string, so index 1 stays the
			// second series with a data definition.
			if ( bindingMeasure == null )
			{
				names.add( "" );
			}
			else
			{
				names.add( bindingMeasure );
			}
		}
		return names.toArray( new String[0] );
	}

	/**
	 * Returns {measure, category, series} binding names, with an empty string for any that cannot
	 * be resolved. Only the first base query and the first orthogonal series definition are read.
	 */
	protected static String[] getBindingNamesFromQuery( Chart cm,
			ExpressionCodec exprCodec, boolean bCubeUsed )
	{
		List<Query> bsQuery = ChartUtil.getBaseSeriesDefinitions( cm )
				.get( 0 )
				.getDesignTimeSeries( )
				.getDataDefinition( );
		String bindingCategory = convertBindingName( bsQuery.size( ) == 0 ? null
						: bsQuery.get( 0 ),
						exprCodec,
						bCubeUsed );

		List<SeriesDefinition> vsds = ChartUtil.getAllOrthogonalSeriesDefinitions( cm );

		String bindingMeasure = null;
		String bindingSeries = null;
		if ( !vsds.isEmpty( ) )
		{
			SeriesDefinition vsd = vsds.get( 0 );
			Query queryMeasure = null;
			if ( vsd.getDesignTimeSeries( ).getDataDefinition( ).size( ) > 0 )
			{
				queryMeasure = vsd.getDesignTimeSeries( )
						.getDataDefinition( )
						.get( 0 );
			}
			bindingMeasure = convertBindingName( queryMeasure,
					exprCodec,
					bCubeUsed );
			bindingSeries = convertBindingName( vsd.getQuery( ),
					exprCodec,
					bCubeUsed );
		}

		if ( bindingMeasure == null )
		{
			bindingMeasure = "";
		}
		if ( bindingCategory == null )
		{
			bindingCategory = "";
		}
		if ( bindingSeries == null )
		{
			bindingSeries = "";
		}

		return new String[]{
				bindingMeasure, bindingCategory, bindingSeries
		};
	}

	/**
	 * Returns the name of the binding that the query refers to, or null. getCubeBindingName and
	 * getRowBindingName read the expression the codec was just given, so the isBinding call must
	 * come first.
	 */
	private static String convertBindingName( Query query,
			ExpressionCodec exprCodec, boolean bCubeUsed )
	{
		if ( query != null
				&& query.isDefined( )
				&& exprCodec.isBinding( query.getDefinition( ), true ) )
		{
			if ( bCubeUsed )
			{
				return exprCodec.getCubeBindingName( true );
			}
			else
			{
				return exprCodec.getRowBindingName( true );
			}
		}
		return null;
	}

	/**
	 * True only when the action's label caption equals the localized drill up or drill down text.
	 * Missing action values, labels or captions give false, and the locale must be the one that
	 * produced the caption.
	 */
	public static boolean isDrillAction( Action action, boolean isDrillUp,
			ULocale locale )
	{
		if ( action == null || action.getValue( ) == null )
		{
			return false;
		}
		Label label = action.getValue( ).getLabel( );
		if ( label == null || label.getCaption( ) == null )
		{
			return false;
		}
		String caption = label.getCaption( ).getValue( );
		return ActuateChartMessages.getString( locale,
				isDrillUp ? ActuateChartMessages.DrillUp
						: ActuateChartMessages.DrillDown )
				.equals( caption );
	}

	/**
	 * Same test as isDrillAction with the drill-up text fixed.
	 */
	public static boolean isDrillUpAction( Action action, ULocale locale )
	{
		if ( action == null || action.getValue( ) == null )
		{
			return false;
		}
		Label label = action.getValue( ).getLabel( );
		if ( label == null || label.getCaption( ) == null )
		{
			return false;
		}
		String caption = label.getCaption( ).getValue( );
		return ActuateChartMessages.getString( locale,
				ActuateChartMessages.DrillUp )
				.equals( caption );
	}

	/**
	 * Result of one drill step: the new binding query, an optional date group type, the axis, and
	 * whether it came from the linked data set path. That last flag decides whether grouping is
	 * changed when the expression is applied.
	 */
	public static class DrillInfo
	{

		private String expression;

		private String groupType;

		private boolean isCategory;

		private boolean isLinkedDataSet = false;

		public DrillInfo( boolean isLinkedDataSet )
		{
			this.isLinkedDataSet = isLinkedDataSet;
		}

		public String getExpression( )
		{
			return expression;
		}

		public void setExpression( String expression )
		{
			this.expression = expression;
		}

		public String getGroupType( )
		{
			return groupType;
		}

		public void setGroupType( String groupType )
		{
			this.groupType = groupType;
		}

		public boolean isCategory( )
		{
			return isCategory;
		}

		public void setCategory( boolean isCategory )
		{
			this.isCategory = isCategory;
		}

		public boolean isLinkedDataSet( )
		{
			return isLinkedDataSet;
		}

		public void setLinkedDataSet( boolean isLinkedDataSet )
		{
			this.isLinkedDataSet = isLinkedDataSet;
		}

	}

	/**
	 * Chooses between the cube path and the linked data set path in drillHandle.
	 */
	private static boolean isLinkedDataSet(ExtendedItemHandle handle)
	{
		return ActuateChartItemUtil.isUsingLinkedDataSet( handle );
	}
	
	/**
	 * Drill logic for items on linked data sets. Levels are the column expressions of a drill
	 * path, and date levels are written as a column followed by a bracketed group name, for
	 * example dataSetRow["OrderDate"]["Month"].
	 */
	public static class LinkedDataSetDrillUtil
	{

		/**
		 * Group type names, used as the bracketed attribute of a date level and mapped to and from
		 * chart grouping units below.
		 */
		public static final String DATE_GROUP_YEAR = "Year"; //$NON-NLS-1$
		public static final String DATE_GROUP_QUARTER = "Quarter"; //$NON-NLS-1$
		public static final String DATE_GROUP_MONTH = "Month"; //$NON-NLS-1$
		public static final String DATE_GROUP_WEEK_OF_YEAR = "WeekOfYear"; //$NON-NLS-1$
		public static final String DATE_GROUP_WEEK_OF_MONTH = "WeekOfMonth"; //$NON-NLS-1$
		public static final String DATE_GROUP_DAY_OF_YEAR = "DayOfYear"; //$NON-NLS-1$
		public static final String DATE_GROUP_DAY_OF_MONTH = "DayOfMonth"; //$NON-NLS-1$
		public static final String DATE_GROUP_DAY_OF_WEEK = "DayOfWeek"; //$NON-NLS-1$

		/**
		 * Reads the category's current drill state: the first base query and, only when grouping
		 * is enabled, its date group name.
		 */
		public static DrillInfo getCategoryDrillMeta( Chart cm )
		{
			DrillInfo drillInfo = new DrillInfo( true );
			SeriesDefinition sd = ChartUtil.getBaseSeriesDefinitions( cm )
					.get( 0 );
			List<Query> queries = sd.getDesignTimeSeries( )
					.getDataDefinition( );
			if ( !queries.isEmpty( ) )
			{
				drillInfo.expression = queries.get( 0 ).getDefinition( );
			}
			if ( sd.getGrouping( ).isEnabled( ) )
			{
				drillInfo.groupType = getDrillGroupType( sd.getGrouping( ) );
			}
			drillInfo.isCategory = true;
			return drillInfo;
		}

		/**
		 * Reads the first orthogonal series query and its group name. The group name is read
		 * whether or not that grouping is enabled, and isCategory stays false.
		 */
		public static DrillInfo getSeriesDrillMeta( Chart cm )
		{
			DrillInfo drillInfo = new DrillInfo( true );
			List<SeriesDefinition> seriesDefinitions = ChartUtil.getAllOrthogonalSeriesDefinitions( cm );
			if ( !seriesDefinitions.isEmpty( ) )
			{
				Query query = ChartUtil.getAllOrthogonalSeriesDefinitions( cm )
						.get( 0 )
						.getQuery( );
				drillInfo.expression = query.getDefinition( );
				drillInfo.groupType = getDrillGroupType( query.getGrouping( ) );
			}
			return drillInfo;
		}

		/**
		 * Sets the grouping unit of the category definition or of every value series. Unknown or
		 * null group names fall back to seconds, and null groupings are skipped.
		 */
		private static void setGroupType( Chart cm, String groupType,
				boolean isCategory )
		{
			GroupingUnitType gut = toGroupingUnitType( groupType );
			if ( isCategory )
			{
				SeriesGrouping sg = ChartUtil.getCategorySeriesDefinition( cm )
						.getGrouping( );
				if ( sg != null )
				{
					if ( gut != null )
					{
						sg.setGroupingUnit( gut );
					}
					else
					{
						sg.setGroupingUnit( GroupingUnitType.SECONDS_LITERAL );
					}
				}
			}
			else
			{
				for ( SeriesDefinition sd : ChartUtil.getAllOrthogonalSeriesDefinitions( cm ) )
				{
					SeriesGrouping sg = ( sd.getQuery( ) != null ) ? sd.getQuery( )
							.getGrouping( ) : null;
					if ( sg != null )
					{
						if ( gut != null )
						{
							sg.setGroupingUnit( gut );
						}
						else
						{
							sg.setGroupingUnit( GroupingUnitType.SECONDS_LITERAL );
						}
					}
				}
			}
		}

		/**
		 * Returns null for any name outside the eight group constants, including null.
		 */
		private static GroupingUnitType toGroupingUnitType( String groupType )
		{
			if ( DATE_GROUP_YEAR.equals( groupType ) )
			{
				return GroupingUnitType.YEARS_LITERAL;
			}
			if ( DATE_GROUP_QUARTER.equals( groupType ) )
			{
				return GroupingUnitType.QUARTERS_LITERAL;
			}
			if ( DATE_GROUP_MONTH.equals( groupType ) )
			{
				return GroupingUnitType.MONTHS_LITERAL;
			}
			if ( DATE_GROUP_WEEK_OF_YEAR.equals( groupType ) )
			{
				return GroupingUnitType.WEEKS_LITERAL;
			}
			if ( DATE_GROUP_DAY_OF_YEAR.equals( groupType ) )
			{
				return GroupingUnitType.DAYS_LITERAL;
			}
			if ( DATE_GROUP_WEEK_OF_MONTH.equals( groupType ) )
			{
				return GroupingUnitType.WEEK_OF_MONTH_LITERAL;
			}
			if ( DATE_GROUP_DAY_OF_MONTH.equals( groupType ) )
			{
				return GroupingUnitType.DAY_OF_MONTH_LITERAL;
			}
			if ( DATE_GROUP_DAY_OF_WEEK.equals( groupType ) )
			{
				return GroupingUnitType.DAY_OF_WEEK_LITERAL;
			}
			return null;
		}

		/**
		 * Inverse of toGroupingUnitType for date-time groupings. DAYS maps to day-of-year and
		 * WEEKS to week-of-year. Non-date groupings, and units with no group name such as seconds
		 * or hours, give null.
		 */
		private static String getDrillGroupType( SeriesGrouping group )
		{
			if ( group == null )
			{
				return null;
			}
			DataType type = group.getGroupType( );
			if ( type == DataType.DATE_TIME_LITERAL )
			{
				GroupingUnitType gut = group.getGroupingUnit( );
				// Cases are GroupingUnitType values.
				switch ( gut.getValue( ) )
				{
					case GroupingUnitType.DAYS :
					{
						return DATE_GROUP_DAY_OF_YEAR;
					}
					case GroupingUnitType.WEEKS :
					{
						return DATE_GROUP_WEEK_OF_YEAR;
					}
					case GroupingUnitType.MONTHS :
					{
						return DATE_GROUP_MONTH;
					}
					case GroupingUnitType.QUARTERS :
					{
						return DATE_GROUP_QUARTER;
					}
					case GroupingUnitType.YEARS :
					{
						return DATE_GROUP_YEAR;
					}
					case GroupingUnitType.WEEK_OF_MONTH :
					{
						return DATE_GROUP_WEEK_OF_MONTH;
					}
					case GroupingUnitType.DAY_OF_WEEK :
					{
						return DATE_GROUP_DAY_OF_WEEK;
					}
					case GroupingUnitType.DAY_OF_MONTH :
					{
						return DATE_GROUP_DAY_OF_MONTH;
					}
				}
			}
			return null;
		}

		/**
		 * Returns 2 only for a date-time grouping kept as a hierarchy with a unit finer than
		 * years, for example months. Years, any other unit, non-date groupings, a null grouping or
		 * a hierarchy that is not kept all give 1.
		 */
		public static int getDrillCount( SeriesGrouping sg, boolean keepHierarchy )
		{
			if ( sg == null || !keepHierarchy )
			{
				return 1;
			}
			DataType dataType = sg.getGroupType( );
			GroupingUnitType groupUnit = sg.getGroupingUnit( );
			if ( dataType != DataType.DATE_TIME_LITERAL )
			{
				return 1;
			}
			// Cases are GroupingUnitType values.
			switch ( groupUnit.getValue( ) )
			{
				case GroupingUnitType.DAYS :
				case GroupingUnitType.WEEKS :
				case GroupingUnitType.MONTHS :
				case GroupingUnitType.QUARTERS :
				case GroupingUnitType.WEEK_OF_MONTH :
				case GroupingUnitType.DAY_OF_WEEK :
				case GroupingUnitType.DAY_OF_MONTH :
				{
					return 2;
				}
				case GroupingUnitType.YEARS :
				{
					return 1;
				}
			}
			return 1;

		}

		/**
		 * Date group types turn the value into a quoted date portion. Numeric columns keep the raw
		 * value, and every other value becomes a JavaScript string literal of its string form.
		 */
		private static Object getFilterValue( Object value, String type,
				String groupType )
		{
			if ( groupType != null )
			{
				return reviseFilterValue( value, groupType );
			}
			else
			{
				if ( DesignChoiceConstants.COLUMN_DATA_TYPE_DECIMAL.equals( type )
						|| DesignChoiceConstants.COLUMN_DATA_TYPE_FLOAT.equals( type )
						|| DesignChoiceConstants.COLUMN_DATA_TYPE_INTEGER.equals( type ) )
				{
					return value;
				}

				return JavascriptEvalUtil.transformToJsExpression( ChartUtil.stringValue( value ) );
			}
		}

		/**
		 * Whole-string match of a column followed by one attribute.
		 * dataSetRow["OrderDate"]["Month"] matches, while dataSetRow["OrderDate"] does not; \Q and
		 * \E quote the literal bracket text.
		 */
		public static boolean isDateAttributeExpresion( String expression )
		{
			if ( expression != null
					&& expression.matches( "\\QdataSetRow[\"\\E.*\\Q\"][\"\\E.*\\Q\"]\\E" ) ) //$NON-NLS-1$
			{
				return true;
			}
			return false;
		}

		/**
		 * Returns the first column referenced by the expression, or null when there is none or the
		 * expression cannot be parsed.
		 */
		public static IColumnBinding extractColumn( String expression )
		{
			List<?> names = extractColumns( expression );
			if ( names.size( ) > 0 )
			{
				return (IColumnBinding) names.get( 0 );
			}
			return null;
		}

		/**
		 * A parse failure yields an empty list instead of an exception, so callers only need to
		 * test for no columns.
		 */
		public static List<?> extractColumns( String expression )
		{
			try
			{
				return ExpressionUtil.extractColumnExpressions( expression,
						"dataSetRow" ); //$NON-NLS-1$
			}
			catch ( BirtException e )
			{
				return new ArrayList<Object>( );
			}
		}

		/**
		 * Appends the group name as a bracketed attribute; for example, dataSetRow["OrderDate"]
		 * with Month gives dataSetRow["OrderDate"]["Month"]. An empty type leaves the expression
		 * unchanged.
		 */
		private static String generateAttributeExpr( String expression,
				String attributeType )
		{
			if ( ChartUtil.isEmpty( attributeType ) )
			{
				return expression;
			}
			return expression + "[\"" + attributeType + "\"]";//$NON-NLS-1$//$NON-NLS-2$
		}

		/**
		 * Finds the drill path containing the current binding's column and returns {category
		 * column count, position of the column}. The path's column strings are left in drillLevels
		 * so the caller can read the neighbouring levels. When nothing matches, the list is
		 * cleared and {0, 0} is returned.
		 */
		public static int[] getDrillLevels( ExtendedItemHandle eih,
				DrillInfo drillMetaData, List<String> drillLevels )
		{
			String attrType = drillMetaData.groupType;
			List<String> levels = drillLevels == null ? new ArrayList<String>( )
					: drillLevels;
			ExpressionCodec exprCodec = ChartReportItemHelper.instance( )
					.createExpressionCodec( eih );
			String bindingName = exprCodec.getBindingName( drillMetaData.expression );
			if ( bindingName != null )
			{
				Iterator<ComputedColumnHandle> iterator = ChartItemUtil.getAllColumnBindingsIterator( eih );
				while ( iterator.hasNext( ) )
				{
					ComputedColumnHandle binding = iterator.next( );
					if ( binding.getName( ).equals( bindingName ) )
					{
						ChartItemUtil.loadExpression( exprCodec, binding );
						// Converts the binding to its data set row form and appends the group
						// attribute, so it can be compared with the drill path's column strings by
						// exact text.
						String expression = exprCodec.convertJSExpression( true );
						IColumnBinding cBinding = extractColumn( expression );
						if ( cBinding == null )
						{
							continue;
						}
						int levelCount = 0;
						int levelIndex = -1;
						for ( DrillPathHandle dph : ( (LinkedDataModelDataSetHandle) eih.getDataSet( ) ).getLinkedDataModel( )
								.getDrillPaths( ) )
						{
							levelCount = dph.getCategoryColumnCount( );
							int count = 0;
							// The list is refilled for each drill path, so on return it holds the
							// columns of the path that matched.
							levels.clear( );
							List drillPathColumns = dph.getListProperty( "drillPathColumns" ); //$NON-NLS-1$
							if ( drillPathColumns != null )
							{
								for ( Object levelObj : drillPathColumns )
								{
									levels.add( levelObj.toString( ) );
									if ( levelObj.toString( )
											.equals( generateAttributeExpr( expression,
													attrType ) ) )
									{
										levelIndex = count;
									}
									count++;
								}
							}
							if ( levelIndex >= 0 )
							{
								return new int[]{
										levelCount, levelIndex
								};
							}
						}
					}
				}
			}
			levels.clear( );
			return new int[]{
					0, 0
			};
		}

		/**
		 * Same lookup without keeping the level list.
		 */
		public static int[] getDrillLevels( ExtendedItemHandle eih,
				DrillInfo drillMeta )
		{
			return getDrillLevels( eih, drillMeta, null );
		}

		/**
		 * Splits a column expression into its bracketed names; for example,
		 * dataSetRow["OrderDate"]["Month"] gives [OrderDate, Month]. Other shapes give an empty
		 * list, and the expression must not be null.
		 */
		public static List<String> getLevelAttributes( String expression )
		{
			List<String> attributes = new ArrayList<String>( );
			String expr = expression;
			if ( expr.matches( "\\QdataSetRow[\"\\E.*\\Q\"]\\E" ) ||  //$NON-NLS-1$
					expr.matches( "\\QdataSetRow[\"\\E.*\\Q\"][\"\\E.*\\Q\"]\\E" ) ) //$NON-NLS-1$
			{
				Pattern p = Pattern.compile( "\\Q[\"\\E.*?\\Q\"]\\E" ); //$NON-NLS-1$
				Matcher m = p.matcher( expr );
				while ( m.find( ) )
				{
					// The lazy pattern matches one bracket pair at a time; cutting two characters
					// from each end drops the bracket and quote around the name.
					String element = expr.substring( m.start( ) + 2,
							m.end( ) - 2 );
					if ( element != null && element.length( ) > 0 )
					{
						attributes.add( element );
					}
				}
			}
			return attributes;
		}

		/**
		 * Keeps the chart's current group type for the axis but uses the given query as the
		 * expression.
		 */
		private static DrillInfo generateDrillMeta( Chart cm, String query,
				boolean isCategory )
		{
			DrillInfo drillInfo = null;
			if ( isCategory )
			{
				drillInfo = getCategoryDrillMeta( cm );
			}
			else
			{
				drillInfo = getSeriesDrillMeta( cm );
			}
			drillInfo.isCategory = isCategory;
			drillInfo.expression = query;
			return drillInfo;
		}

		/**
		 * Maps the group name to a date-time portion type, extracts that portion and wraps it in
		 * double quotes as a string literal. If extraction fails, the unquoted original value is
		 * returned.
		 */
		private static Object reviseFilterValue( Object value,
				String dateGroupType )
		{
			String timeType = null;
			if ( DATE_GROUP_YEAR.equals( dateGroupType ) )
			{
				timeType = "year"; //$NON-NLS-1$

			}
			else if ( DATE_GROUP_QUARTER.equals( dateGroupType ) )
			{
				timeType = "quarter"; //$NON-NLS-1$
			}
			else if ( DATE_GROUP_MONTH.equals( dateGroupType ) )
			{
				timeType = "month"; //$NON-NLS-1$
			}
			else if ( DATE_GROUP_WEEK_OF_YEAR.equals( dateGroupType ) )
			{
				timeType = "week-of-year"; //$NON-NLS-1$
			}
			else if ( DATE_GROUP_WEEK_OF_MONTH.equals( dateGroupType ) )
			{
				timeType = "week-of-month"; //$NON-NLS-1$
			}
			else if ( DATE_GROUP_DAY_OF_YEAR.equals( dateGroupType ) )
			{
				timeType = "day-of-year"; //$NON-NLS-1$
			}
			else if ( DATE_GROUP_DAY_OF_MONTH.equals( dateGroupType ) )
			{
				timeType = "day-of-month"; //$NON-NLS-1$
			}
			else if ( DATE_GROUP_DAY_OF_WEEK.equals( dateGroupType ) )
			{
				timeType = "day-of-week"; //$NON-NLS-1$
			}
			try
			{
				return "\"" + DateTimeUtility.getPortion( value, timeType, null ) + "\""; //$NON-NLS-1$ //$NON-NLS-2$
			}
			catch ( AdapterException e )
			{
				return value;
			}
		}

		/**
		 * Linked data set drill step: it locates the current column in its drill path and moves to
		 * the previous or next column. It reuses or creates a binding for that column, then adds
		 * or removes a row filter in the "filter" property and returns the new query with the
		 * target's date group.
		 */
		protected static DrillInfo drillHandle( ExtendedItemHandle eih,
				Chart cm, String query, String drillValue,
				boolean isDrillCategory, boolean isDrillUp )
				throws BirtException
		{
			ExpressionCodec exprCodec = ChartReportItemHelper.instance( )
					.createExpressionCodec( eih );

			Map<String, ComputedColumnHandle> bindingsMap = getBindingsMap( eih );

			List<String> levelExprs = new ArrayList<String>( );

			ComputedColumnHandle currentBinding = bindingsMap.get( exprCodec.getBindingName( query ) );

			DrillInfo drillInfo = generateDrillMeta( cm,
					query,
					isDrillCategory );
			// Fills levelExprs with the drill path columns; the second element of the result is
			// the current column's position in that list.
			int drillLevels[] = getDrillLevels( eih, drillInfo, levelExprs );

			// The current column's second bracketed name, if present, is its date group, for
			// example Quarter.
			List<String> drillLevelAttributes = getLevelAttributes( levelExprs.get( drillLevels[1] ) );
			String drillGroupType = drillLevelAttributes.size( ) > 1 ? drillLevelAttributes.get( 1 )
					: null;

			// Calc drill expression first.
			ChartItemUtil.loadExpression( exprCodec, currentBinding );
			// The current binding's expression in data set row form, used to build the
			// date-attribute filter below.
			String drillExpression = exprCodec.convertJSExpression( true );

			String targetColumn = null;
			if ( isDrillUp )
			{
				// For a path Year, Quarter, Month sitting at Quarter (position 1), drilling up
				// takes position 0 and drilling down takes position 2.
				targetColumn = levelExprs.get( drillLevels[1] - 1 );
			}
			else
			{
				targetColumn = levelExprs.get( drillLevels[1] + 1 );
			}

			List<String> targetLevelAttributes = getLevelAttributes( targetColumn );
			// The key holds only the column name, for example "[OrderDate]", and is compared with
			// the bracket keys of existing bindings.
			String targetColumnKey = "[" + targetLevelAttributes.get( 0 ) + "]";//$NON-NLS-1$ //$NON-NLS-2$

			ComputedColumnHandle targetBinding = null;
			String targetBindingQuery = null;
			Iterator<ComputedColumnHandle> bindings = ChartItemUtil.getAllColumnBindingsIterator( eih );
			while ( bindings.hasNext( ) )
			{
				ComputedColumnHandle column = bindings.next( );
				String colKey = generateExprKey( column, exprCodec );
				if ( targetColumnKey.equals( colKey ) )
				{
					targetBinding = column;
					targetBindingQuery = ExpressionUtil.createRowExpression( targetBinding.getName( ) );
					break;
				}
			}
			// A binding named after the target column is created only when no key matched and no
			// binding already has that name. Its expression is the full target column, including
			// any attribute, and it starts as a string.
			if ( targetBinding == null
					&& !bindingsMap.containsKey( targetLevelAttributes.get( 0 ) ) )
			{
				ComputedColumn column = StructureFactory.newComputedColumn( eih,
						targetLevelAttributes.get( 0 ) );
				column.setExpression( targetColumn );
				targetBinding = eih.addColumnBinding( column,
						false );
				targetBinding.setDataType( DesignChoiceConstants.COLUMN_DATA_TYPE_STRING );

				// Kept in the map so later lookups in this call see the new binding.
				bindingsMap.put( targetLevelAttributes.get( 0 ), targetBinding );

				targetBindingQuery = ExpressionUtil.createRowExpression( targetBinding.getName( ) );

				// Take the data type from the cached result set metadata.
				DataSetHandle dsh = eih.getDataSet( );

				CachedMetaDataHandle meta = dsh.getCachedMetaDataHandle( );
				if ( meta != null )
				{	
					MemberHandle resultSet = meta.getResultSet( );
					if ( resultSet.getListValue( ) != null )
					{
						for ( int i = 0 ; i < resultSet.getListValue( ).size( ); i++ )
						{
							ResultSetColumnHandle rsch = (ResultSetColumnHandle) resultSet.getAt( i );
							if ( rsch.getColumnName( ).equals( targetBinding.getName( ) ) )
							{
								targetBinding.setDataType( rsch.getDataType( ) );
								break;
							}
						}
					}
				}
			}

			// Linked data set drill filters are FilterCondition structures in the item's "filter"
			// list, not the cube filter elements.
			PropertyHandle propHandle = eih.getPropertyHandle( "filter" ); //$NON-NLS-1$
			DrillTrackManager drillTrack = new DrillTrackManager( cm );

			if ( isDrillUp )
			{
				// remove last drill-down filters.
				if ( !drillTrack.isEmpty( isDrillCategory ) )
				{
					String lastFilterKey = drillTrack.pop( isDrillCategory );
					List<FilterCondition> filters = propHandle.getListValue( );

					// Same removal rule as the cube path: remove the newest filter matching the
					// popped key, or the first filter when none matches.
					if ( lastFilterKey != null && filters != null
							&& !filters.isEmpty( ) )
					{
						for ( int i = filters.size( ) - 1; i >= 0; i-- )
						{
							FilterCondition filter = filters.get( i );
							String filterKey = generateFilterKey( filter );
							if ( lastFilterKey.equals( filterKey ) )
							{
								propHandle.removeItem( i );
								break;
							}
							else if ( i == 0 )
							{
								// no tracked key matched, remove the first
								// filter anyhow.
								propHandle.removeItem( i );
							}
						}
					}
				}
			}
			else
			{
				FilterCondition filter = StructureFactory.createFilterCond( );
				exprCodec.decode( query ); // Use original query to decode.
				String filterExpr = exprCodec.convertJSExpression( true );
				// A date group filters on the current column's date portion, for example its
				// quarter, instead of on the whole value.
				if ( drillGroupType != null )
				{
					filterExpr = generateAttributeExpr( drillExpression,
							drillGroupType );
				}

				Object filterValue = getFilterValue( drillValue,
						currentBinding.getDataType( ),
						drillGroupType );

				filter.setExpressionProperty( FilterConditionElementHandle.EXPR_PROP,
						new Expression( filterExpr, exprCodec.getType( ) ) );
				if ( drillValue == null )
				{
					filter.setProperty( FilterConditionElementHandle.OPERATOR_PROP,
							DesignChoiceConstants.FILTER_OPERATOR_NULL );
				}
				else
				{
					filter.setProperty( FilterConditionElementHandle.OPERATOR_PROP,
							DesignChoiceConstants.FILTER_OPERATOR_EQ );
					List<Object> listValue = new ArrayList<Object>( 1 );
					listValue.add( filterValue );
					// The operand is the value prepared by getFilterValue: quoted portion, raw
					// number or JavaScript literal.
					filter.setValue1( listValue );
				}

				propHandle.addItem( filter );

				// The key is pushed after the filter is fully set, so drill up can find this exact
				// filter again.
				drillTrack.push( isDrillCategory, generateFilterKey( filter ) );
			}

			if ( isDrillCategory && cm instanceof ChartWithAxes
					&& currentBinding != null )
			{
				// Retypes the category axis from the target binding's type: string or blob give
				// text, numeric or boolean give linear, and any other type keeps text.
				if ( !currentBinding.getDataType( )
						.equals( targetBinding.getDataType( ) ) )
				{
					AxisType axisType = AxisType.TEXT_LITERAL;
					String dataType = targetBinding.getDataType( );
					if ( dataType.equals( DesignChoiceConstants.COLUMN_DATA_TYPE_STRING )
							|| dataType.equals( DesignChoiceConstants.COLUMN_DATA_TYPE_BLOB ) )
					{
						axisType = AxisType.TEXT_LITERAL;
					}
					else if ( dataType.equals( DesignChoiceConstants.COLUMN_DATA_TYPE_DECIMAL )
							|| dataType.equals( DesignChoiceConstants.COLUMN_DATA_TYPE_FLOAT )
							|| dataType.equals( DesignChoiceConstants.COLUMN_DATA_TYPE_INTEGER )
							|| dataType.equals( DesignChoiceConstants.COLUMN_DATA_TYPE_BOOLEAN ) )
					{
						axisType = AxisType.LINEAR_LITERAL;
					}

					( (ChartWithAxes) cm ).getAxes( ).get( 0 ).setType( axisType );
				}
			}

			// The target column's attribute, if any, becomes the group type, so applying the
			// result enables date-time grouping at that unit; plain columns leave it null.
			drillInfo = new DrillInfo( true );
			drillInfo.expression = targetBindingQuery;
			if ( targetLevelAttributes.size( ) > 1 )
			{
				drillInfo.groupType = targetLevelAttributes.get( 1 );
			}
			drillInfo.isCategory = isDrillCategory;
			return drillInfo;
		}

	}

	/**
	 * Keeps the keys of drill-down filters as two stacks, one per axis, persisted in a single
	 * extended property of the chart. A drill up pops the key of the filter it must remove.
	 */
	private static class DrillTrackManager
	{

		// An encoded key consists of filter expression + operator + first
		// value list.
		private static final String EXTENDED_PROPERTY_DRILLED_FILTERS = "drilled.filters_"; //$NON-NLS-1$

		/**
		 * Written after every key, plus once more between the category and series lists. Splitting
		 * therefore yields an empty token at the boundary, which switches the reader to the series
		 * stack.
		 */
		private static final String SPLITOR = "_@,_"; //$NON-NLS-1$
		private final Chart cm;
		/**
		 * Category and series drills keep separate histories, so drilling one axis never removes
		 * the other axis's filters.
		 */
		private Stack<String> categoryKeys = new Stack<String>( );
		private Stack<String> seriesKeys = new Stack<String>( );

		public DrillTrackManager( Chart cm )
		{
			this.cm = cm;
			ExtendedProperty epFilters = ChartUtil.getExtendedProperty( cm,
					EXTENDED_PROPERTY_DRILLED_FILTERS );
			// With no stored property both stacks start empty. String.split drops trailing empty
			// tokens, so a history with no series keys still parses.
			String[] array = epFilters == null ? new String[0]
					: epFilters.getValue( ).split( SPLITOR );

			// For example, category keys A and B with series key C are stored as A, B, an empty
			// token, then C; the empty token flips the flag to series.
			boolean isDrillCategory = true; // Record by category and series.
			for ( String key : array )
			{
				if ( key.isEmpty( ) )
				{
					isDrillCategory = false;
				}
				else
				{
					getStack( isDrillCategory ).push( key );
				}
			}
		}

		public boolean isEmpty( boolean isDrillCategory )
		{
			return getStack( isDrillCategory ).isEmpty( );
		}

		/**
		 * Each push rewrites the stored property at once, so the chart copy always matches the
		 * stacks.
		 */
		public void push( boolean isDrillCategory, String filterKey )
		{
			getStack( isDrillCategory ).push( filterKey );
			update( );
		}

		/**
		 * Throws on an empty stack, which is why both drill paths call isEmpty first; the stored
		 * property is rewritten after the pop.
		 */
		public String pop( boolean isDrillCategory )
		{
			String key = getStack( isDrillCategory ).pop( );
			update( );
			return key;
		}

		private Stack<String> getStack( boolean isDrillCategory )
		{
			return isDrillCategory ? categoryKeys : seriesKeys;
		}

		/**
		 * Rebuilds the whole property: each category key followed by the separator, one extra
		 * separator, then each series key followed by the separator.
		 */
		private void update( )
		{
			StringBuffer buffer = new StringBuffer( );
			for ( String key : categoryKeys )
			{
				buffer.append( key );
				buffer.append( SPLITOR );
			}
			buffer.append( SPLITOR );
			for ( String key : seriesKeys )
			{
				buffer.append( key );
				buffer.append( SPLITOR );
			}

			ChartUtil.setExtendedProperty( cm,
					EXTENDED_PROPERTY_DRILLED_FILTERS,
					buffer.toString( ) );
		}
	}
}
