package com.obvivio.birt.chart.reportitem.util;

import com.obvivio.birt.report.model.api.LinkedDataModelCubeHandle;
import com.obvivio.birt.report.model.api.LinkedDataModelDataSetHandle;
import com.obvivio.birt.report.model.api.LinkedDataModelHandle;
import com.ibm.icu.text.NumberFormat;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.ULocale;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.birt.chart.computation.DataSetIterator;
import org.eclipse.birt.chart.exception.ChartException;
import org.eclipse.birt.chart.factory.RunTimeContext;
import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.attribute.DataType;
import org.eclipse.birt.chart.model.attribute.ExtendedProperty;
import org.eclipse.birt.chart.model.attribute.SortOption;
import org.eclipse.birt.chart.model.component.ComponentPackage;
import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.data.DataSet;
import org.eclipse.birt.chart.model.data.DateTimeDataSet;
import org.eclipse.birt.chart.model.data.NumberDataSet;
import org.eclipse.birt.chart.model.data.Query;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.model.data.SeriesGrouping;
import org.eclipse.birt.chart.model.data.TextDataSet;
import org.eclipse.birt.chart.model.data.impl.QueryImpl;
import org.eclipse.birt.chart.model.impl.ChartModelHelper;
import org.eclipse.birt.chart.model.util.ChartDynamicExtension;
import org.eclipse.birt.chart.model.util.ChartExtensionValueUpdater;
import org.eclipse.birt.chart.reportitem.api.ChartCubeUtil;
import org.eclipse.birt.chart.reportitem.api.ChartItemUtil;
import org.eclipse.birt.chart.reportitem.api.ChartReportItemHelper;
import org.eclipse.birt.chart.util.ChartExpressionUtil;
import org.eclipse.birt.chart.util.ChartUtil;
import org.eclipse.birt.chart.util.SecurityUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IBaseExpression;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.report.engine.api.script.IReportContext;
import org.eclipse.birt.report.engine.extension.IReportItemPresentationInfo;
import org.eclipse.birt.report.model.api.ComputedColumnHandle;
import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.LibraryHandle;
import org.eclipse.birt.report.model.api.ModuleHandle;
import org.eclipse.birt.report.model.api.MultiViewsHandle;
import org.eclipse.birt.report.model.api.ReportItemHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.ReportItemThemeHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.olap.CubeHandle;
import org.eclipse.birt.report.model.api.olap.HierarchyHandle;
import org.eclipse.birt.report.model.elements.Library;

public class ActuateChartItemUtil implements ActuateChartReportItemConstants {

	private static final String DEFAULT_CHART_THEME = "ThemesReportItems3.Modern"; //$NON-NLS-1$

	protected static final NumberFormat DEFAULT_NUMBER_FORMAT = NumberFormat.getInstance( ULocale.ENGLISH );

	static
	{
		// Grouping is turned off so formatted numbers never contain thousands separators.
		DEFAULT_NUMBER_FORMAT.setGroupingUsed( false );
	}
	
	private final static long DEFAULT_CHART_CONVERT_TO_IMAGE_TIME_OUT = 6 * 1000; // 6s
	/**
	 * Returns whether sharing cube query is supported.
	 * 
	 * @param eih
	 * @return
	 */
	public static boolean isSharingCubeQuery( ExtendedItemHandle eih )
	{
		// Any of a data binding reference, a multi-view container or no own cube means the query
		// is shared.
		return eih.getDataBindingReference( ) != null
				|| eih.getContainer( ) instanceof MultiViewsHandle
				|| eih.getCube( ) == null;
	}

	/**
	 * Return whether there's any reference chart.
	 * 
	 * @param eih
	 * @return
	 */
	public static boolean isBeingShared( ExtendedItemHandle eih )
	{
		Iterator<?> clients = eih.clientsIterator( );

		while ( clients.hasNext( ) )
		{
			Object obj = clients.next( );
			if ( obj instanceof ExtendedItemHandle )
			{
				// Only chart and flash chart clients count as sharing this item; other clients are
				// ignored.
				String extensionName = ((ExtendedItemHandle)obj).getExtensionName( );
				if ( "Chart".equals( extensionName ) //$NON-NLS-1$
						|| "FlashCharts".equals( extensionName ) ) //$NON-NLS-1$
				{
					return true;
				}
			}
			
		}

		return false;
	}
	
	/**
	 * Return the category drill state
	 * 
	 * @param cm
	 * @return category drill state
	 */
	public static boolean checkDrillCategoryState( Chart cm )
	{
		ExtendedProperty property = ChartUtil.getExtendedProperty( cm,
				"enable.drill.category" ); //$NON-NLS-1$

		return property == null ? false : Boolean.valueOf( property.getValue( ) );
	}
	
	/**
	 * Return the series drill state
	 * 
	 * @param cm
	 * @return series drill state
	 */
	public static boolean checkDrillSeriesState( Chart cm )
	{
		ExtendedProperty property = ChartUtil.getExtendedProperty( cm,
				"enable.drill.series" ); //$NON-NLS-1$

		return property == null ? false : Boolean.valueOf( property.getValue( ) );
	}
	
	/**
	 * Return whether category phrase or series phrase still have levels to
	 * drill
	 * 
	 * @param eih
	 * @param drillInfo
	 * @param isDrillUp
	 * @return
	 */
	public static boolean checkDimensionLevels( ExtendedItemHandle eih,
			ChartDrillUtil.DrillInfo drillInfo, boolean isDrillUp )
	{
		int[] drillLevels = getDrillLevels( eih, drillInfo );

		// Index 0 holds the level count and index 1 the current level index, as returned by
		// getDrillLevels.
		int levelCount = drillLevels[0];
		int levelIndex = drillLevels[1];
		
		// A count of 0 means the expression is not a drillable dimension, so no drill either way.
		if ( levelCount == 0 )
		{
			return false;
		}

		if ( isDrillUp )
		{
			return levelIndex > 0;
		}
		
		// Drill down is allowed until the last level; e.g. 3 levels at index 1 allows down, at
		// index 2 does not.
		return levelIndex < levelCount - 1;
	}

	/**
	 * Return whether category phrase or series phrase still have levels to
	 * drill
	 * 
	 * @param eih
	 * @param query
	 * @param isDrillUp
	 * @return
	 */
	public static boolean checkDimensionLevels( ExtendedItemHandle eih,
			String query, boolean isDrillUp )
	{
		int[] drillLevels = getDrillLevels( eih, query );

		int levelCount = drillLevels[0];
		int levelIndex = drillLevels[1];
		
		if ( levelCount == 0 )
		{
			return false;
		}

		if ( isDrillUp )
		{
			return levelIndex > 0;
		}
		
		return levelIndex < levelCount - 1;
	}
	
	/**
	 * Return drill level count and index
	 * 
	 * @param eih
	 * @param drillInfo
	 * @return
	 */
	public static int[] getDrillLevels( ExtendedItemHandle eih,
			ChartDrillUtil.DrillInfo drillInfo )
	{
		if ( isUsingLinkedDataSet( eih ) && drillInfo.isLinkedDataSet( ) )
		{
			return ChartDrillUtil.LinkedDataSetDrillUtil.getDrillLevels( eih, drillInfo );
		}
		return getDrillLevels( eih, drillInfo.getExpression( ) );
	}
	
	/**
	 * Return drill level count and index
	 * 
	 * @param eih
	 * @param query
	 * @return
	 */
	public static int[] getDrillLevels( ExtendedItemHandle eih, String query )
	{
		ChartExpressionUtil.ExpressionCodec exprCodec = ChartModelHelper.instance( )
				.createExpressionCodec( );
		String bindingName = exprCodec.getCubeBindingName( query, true );
		// Null unless the item uses a cube that is not a linked data set, so linked or data set
		// bound items return {0, 0}.
		CubeHandle cube = getBindingCubeHandle( eih );
		if ( bindingName != null && cube != null )
		{
			Iterator<ComputedColumnHandle> iterator = ChartItemUtil.getAllColumnBindingsIterator( eih );
			while ( iterator.hasNext( ) )
			{
				ComputedColumnHandle binding = iterator.next( );
				if ( binding.getName( ).equals( bindingName ) )
				{
					ChartItemUtil.loadExpression( exprCodec, binding );
					if ( exprCodec.isDimensionExpresion( ) )
					{
						String[] levels = exprCodec.getLevelNames( );

						// Level names come as dimension then level, so levels[0] is the dimension
						// and levels[1] the level.
						String dimensionName = levels[0];
						HierarchyHandle hh = cube.getDimension( dimensionName )
								.getDefaultHierarchy( );
						int levelCount = hh.getLevelCount( );
						// A single-level hierarchy cannot drill, so it returns {0, 0} like a
						// non-dimension binding.
						if ( levelCount > 1 )
						{
							String levelName = levels[1];
							int levelIndex = hh.getLevel( levelName ).getIndex( );
							return new int[]{ levelCount, levelIndex };
						}
					}
					// Binding names are matched once; the first match ends the search whether or
					// not it is a dimension.
					break;
				}
			}
		}

		return new int[]{ 0, 0 };
	}
	
	/**
	 * Return whether category phrase or series phrase still have levels to
	 * drill
	 * 
	 * @param eih
	 * @param cm
	 * @param isCategory
	 * @return
	 */
	public static boolean checkDimensionMultiLevels( ExtendedItemHandle eih,
			Chart cm, boolean isCategory )
	{
		ChartDrillUtil.DrillInfo drillInfo = isCategory ? getCategoryExpression( cm,
				eih )
				: getSeriesExpression( cm, eih );
		ChartExpressionUtil.ExpressionCodec exprCodec = ChartReportItemHelper.instance( )
				.createExpressionCodec( eih );
		if ( isUsingLinkedDataSet( eih ) )
		{
			// Has next level only if level count > 0
			int[] levels = ChartDrillUtil.LinkedDataSetDrillUtil.getDrillLevels( eih, drillInfo );
			// For linked data sets any positive level count is reported as drillable.
			return levels[0] > 0;
		}
		String bindingName = exprCodec.getCubeBindingName( drillInfo.getExpression( ),
				true );
		if ( bindingName != null )
		{
			Iterator<ComputedColumnHandle> iterator = ChartItemUtil.getAllColumnBindingsIterator( eih );
			while ( iterator.hasNext( ) )
			{
				ComputedColumnHandle binding = iterator.next( );
				if ( binding.getName( ).equals( bindingName ) )
				{
					ChartItemUtil.loadExpression( exprCodec, binding );
					if ( exprCodec.isDimensionExpresion( ) )
					{
						String[] levels = exprCodec.getLevelNames( );

						String dimensionName = levels[0];
						CubeHandle cube = getBindingCubeHandle( eih );
						// Unlike getDrillLevels, a missing cube or dimension returns false instead
						// of failing.
						if ( cube != null
								&& cube.getDimension( dimensionName ) != null )
						{
							return cube.getDimension( dimensionName )
									.getDefaultHierarchy( )
									.getLevelCount( ) > 1;
						}
					}
					break;
				}
			}
		}
		return false;
	}
	
	/**
	 * Return category expression
	 * 
	 * @param cm
	 */
	public static String getCategoryExpression( Chart cm )
	{
		// Get category level expression
		List<Query> queries = ChartUtil.getBaseSeriesDefinitions( cm )
				.get( 0 ).getDesignTimeSeries( )
				.getDataDefinition( );
		// Reads the first base series definition without a check, so a chart with none throws; an
		// empty data definition yields an empty string.
		if ( !queries.isEmpty( ) )
		{
			return queries.get( 0 ).getDefinition( );
		}

		return ""; //$NON-NLS-1$
	}

	/**
	 * Return category expression meta info.
	 * 
	 * @param cm
	 * @param handle
	 */
	public static ChartDrillUtil.DrillInfo getCategoryExpression( Chart cm,
			ExtendedItemHandle handle )
	{
		if ( isUsingLinkedDataSet( handle ) )
		{
			return ChartDrillUtil.LinkedDataSetDrillUtil.getCategoryDrillMeta( cm );
		}
		else
		{
			ChartDrillUtil.DrillInfo di = new ChartDrillUtil.DrillInfo( false );
			di.setExpression( getCategoryExpression( cm ) );
			return di;
		}
	}

	/**
	 * Return Y series expression
	 * 
	 * @param cm
	 */
	public static String getSeriesExpression( Chart cm )
	{
		// Get series level expression

		List<SeriesDefinition> seriesDefinitions = ChartUtil.getAllOrthogonalSeriesDefinitions( cm );

		if ( !seriesDefinitions.isEmpty( ) )
		{
			Query query = ChartUtil.getAllOrthogonalSeriesDefinitions( cm )
					.get( 0 ).getQuery( );
			return query.getDefinition( );
		}

		// Returns null, not an empty string, when there are no orthogonal series definitions.
		return null;
	}

	public static ChartDrillUtil.DrillInfo getSeriesExpression( Chart cm,
			ExtendedItemHandle handle )
	{
		if ( isUsingLinkedDataSet( handle ) )
		{
			return ChartDrillUtil.LinkedDataSetDrillUtil.getSeriesDrillMeta( cm );
		}
		else
		{
			ChartDrillUtil.DrillInfo di = new ChartDrillUtil.DrillInfo( false );
			di.setExpression( getSeriesExpression( cm ) );
			return di;
		}
	}

	/**
	 * Make a copy of input object <code>IBinding</code>.
	 * 
	 * @param binding
	 * @param newName
	 * @return
	 * @throws BirtException
	 */
	public static IBinding copyBinding( IBinding binding, String newName )
			throws BirtException
	{
		IBinding newBinding = new Binding( newName );

		newBinding.setDataType( binding.getDataType( ) );
		newBinding.setExpression( binding.getExpression( ) );
		newBinding.setAggrFunction( binding.getAggrFunction( ) );
		newBinding.setExportable( binding.exportable( ) );
		newBinding.setFilter( binding.getFilter( ) );
		
		// Aggregate-ons and arguments are added one by one to the new binding; the expression and
		// argument objects themselves are shared, not duplicated.
		List<String> aggregateOns = binding.getAggregatOns( );
		for ( String aggregateOn : aggregateOns )
		{
			newBinding.addAggregateOn( aggregateOn );
		}
		
		List<IBaseExpression> arguments = binding.getArguments( );
		for ( IBaseExpression arg : arguments )
		{
			newBinding.addArgument( arg );
		}

		return newBinding;
	}

	/**
	 * Returns the values of the category series of the given chart.
	 * 
	 * @param cm
	 * @param locale
	 * @return
	 * @throws BirtException
	 */
	public static Set<String> getCategoryValues( Chart cm, ULocale locale )
			throws BirtException
	{
		// Make sure there is a preview series!
		SeriesDefinition bsd = ChartUtil.getBaseSeriesDefinitions( cm )
				.get( 0 );
		List<Series> series = bsd.getRunTimeSeries( );

		// No run-time series, as before the chart has been generated, yields an empty set.
		if ( series == null || series.isEmpty( ) )
		{
			return Collections.emptySet( );
		}

		DataSet ds = series.get( 0 ).getDataSet( );

		return getValuesFromDataSet( ds, locale );
	}

	/**
	 * Returns the values of the Y-series for the given chart in the given
	 * culture.
	 * 
	 * @param cm
	 * @param locale
	 * @return
	 * @throws BirtException
	 */
	public static Set<String> getSeriesValues( Chart cm, ULocale locale )
			throws BirtException
	{
		// A LinkedHashSet keeps first-seen order and drops duplicate identifiers.
		Set<String> values = new LinkedHashSet<String>( );
		List<SeriesDefinition> vsds = ChartUtil.getAllOrthogonalSeriesDefinitions( cm );
		Iterator<SeriesDefinition> iter = vsds.iterator( );

		while ( iter.hasNext( ) )
		{
			SeriesDefinition sd = iter.next( );
			Iterator<?> vsi = sd.getRunTimeSeries( ).iterator( );

			while ( vsi.hasNext( ) )
			{
				Series vs = (Series) vsi.next( );
				Object oValue = vs.getSeriesIdentifier( );

				if ( oValue == null )
				{
					continue;
				}
				if ( oValue instanceof Number )
				{
					// Numbers use the fixed English format without grouping so the text does not
					// depend on locale, e.g. 12345.5 becomes "12345.5", not "12,345.5".
					values.add( ( (NumberFormat) DEFAULT_NUMBER_FORMAT.clone( ) ).format( oValue ) );
				}
				else
				{
					values.add( ChartUtil.stringValue( oValue ) );
				}
			}
		}

		return values;
	}

	/**
	 * @param ds
	 * @param locale
	 * @return
	 * @throws ChartException
	 */
	private static Set<String> getValuesFromDataSet( DataSet ds, ULocale locale )
			throws ChartException
	{
		// Values keep their data set order; duplicates are dropped.
		Set<String> values = new LinkedHashSet<String>( );

		// Setup iterator
		DataSetIterator iterator = new DataSetIterator( ds );

		while ( iterator.hasNext( ) )
		{
			// The data set type decides which iterator accessor applies; null numbers and null
			// generic values are skipped.
			if ( ds instanceof TextDataSet )
			{
				values.add( iterator.nextText( ) );
			}
			else if ( ds instanceof NumberDataSet )
			{
				Number obj = (Number) iterator.next( );
				if ( obj != null )
					values.add( ( (NumberFormat) DEFAULT_NUMBER_FORMAT.clone( ) ).format( obj ) );
			}
			else if ( ds instanceof DateTimeDataSet )
			{
				Calendar calendar = iterator.nextDateTime( );
				values.add( ChartUtil.stringValue( calendar ) );
			}
			else
			{
				Object obj = iterator.next( );
				if ( obj != null )
					values.add( ChartUtil.stringValue( obj ) );
			}
		}

		return values;
	}

	public static String flattenSet( Collection<String> values, String separator )
			throws ChartException
	{
		if ( values.size( ) > 0 )
		{
			StringBuffer buffer = new StringBuffer( );
			for ( String str : values )
			{
				if ( str != null )
				{
					try
					{
						// Each value is URL-encoded before joining so values containing the
						// separator stay distinguishable.
						buffer.append( SecurityUtil.urlEncode( str, "UTF-8" ) //$NON-NLS-1$
								+ separator );
					}
					catch ( UnsupportedEncodingException e )
					{
						throw new ChartException( "com.obvivio.birt.chart.reportitem", //$NON-NLS-1$
								ChartException.VALIDATION,
								e );
					}
				}
			}
			if ( buffer.length( ) > 0 )
			{
				// Drops only the trailing separator, so this assumes a one-character separator; a
				// longer separator leaves its other characters at the end.
				buffer.deleteCharAt( buffer.length( ) - 1 );
			}

			return buffer.toString( );
		}

		// An empty collection yields null, while a collection of only null entries yields an empty
		// string.
		return null;
	}

	public static boolean getBooleanProperty( Chart cm,
			String extendedPropertyName, boolean defaultValue )
	{
		if ( cm == null )
		{
			return defaultValue;
		}

		ExtendedProperty property = ChartUtil.getExtendedProperty( cm,
				extendedPropertyName );

		if ( property == null )
		{
			return defaultValue;
		}

		return Boolean.valueOf( property.getValue( ) );
	}

	public static String getStringProperty( Chart cm,
			String extendedPropertyName, String defaultValue )
	{
		if ( cm == null )
		{
			return defaultValue;
		}

		ExtendedProperty property = ChartUtil.getExtendedProperty( cm,
				extendedPropertyName );

		// A blank or whitespace-only value falls back to the default like a missing property.
		return property == null || property.getValue( ).trim( ).length( ) == 0 ? defaultValue
				: property.getValue( );
	}

	public static Boolean getGlassStyle( Chart model, Boolean defaultValue )
	{
		if ( model == null )
		{
			return defaultValue;
		}

		ExtendedProperty property = ChartUtil.getExtendedProperty( model,
				"jschart.glass.style" ); //$NON-NLS-1$

		// A missing property returns null, not defaultValue; defaultValue applies only when the
		// model is null.
		if ( property == null )
		{
			return null;
		}

		return Boolean.valueOf( property.getValue( ) );
	}

	public static void setGlassStyle( Chart themeModel, Boolean glassStyle )
	{
		ExtendedProperty property = ChartUtil.getExtendedProperty( themeModel,
				"jschart.glass.style" ); //$NON-NLS-1$

		// Null removes the property so the default applies, instead of storing the text "null".
		if ( glassStyle == null )
		{
			if ( property != null )
			{
				// If no value is input, remove the property to use default
				// value
				themeModel.getExtendedProperties( ).remove( property );
			}
		}
		else
		{
			ChartUtil.setExtendedProperty( themeModel,
					"jschart.glass.style", //$NON-NLS-1$
					String.valueOf( glassStyle ) );
		}
	}

	public static Boolean getSeriesAnimation( Chart model, Boolean defaultValue )
	{
		if ( model == null )
		{
			return defaultValue;
		}

		ExtendedProperty property = ChartUtil.getExtendedProperty( model,
				"jschart.animation" ); //$NON-NLS-1$

		// A missing property returns null, not defaultValue; defaultValue applies only to a null
		// model.
		if ( property == null )
		{
			return null;
		}

		return Boolean.valueOf( property.getValue( ) );
	}

	public static void setSeriesAnimation( Chart themeModel,
			Boolean animationEnabled )
	{
		ExtendedProperty property = ChartUtil.getExtendedProperty( themeModel,
				"jschart.animation" ); //$NON-NLS-1$

		// Null removes the property so the default applies.
		if ( animationEnabled == null )
		{
			if ( property != null )
			{
				// If no value is input, remove the property to use default
				// value
				themeModel.getExtendedProperties( ).remove( property );
			}
		}
		else
		{
			ChartUtil.setExtendedProperty( themeModel,
					"jschart.animation", //$NON-NLS-1$
					String.valueOf( animationEnabled ) );
		}
	}

	/**
	 * Return the standard serial id for given series.
	 * 
	 * @param series
	 * @return
	 */
	public static String getSeriesID( Series series )
	{
		String simpleName = series.getClass( ).getSimpleName( );
		// Strips the "Impl" or "Wrap" suffix so implementation and wrapper classes map to the same
		// id, e.g. BarSeriesImpl gives "BarSeries".
		if ( simpleName.endsWith( "Impl" ) )//$NON-NLS-1$ 
		{
			// indexOf finds the first occurrence, so a name containing the suffix twice is cut at
			// the first one.
			simpleName = simpleName.substring( 0, simpleName.indexOf( "Impl" ) );//$NON-NLS-1$ 
		}
		else if ( simpleName.endsWith( "Wrap" ) )//$NON-NLS-1$ 
		{
			simpleName = simpleName.substring( 0, simpleName.indexOf( "Wrap" ) );//$NON-NLS-1$ 
		}
		return simpleName;
	}

	/**
	 * Return serial id to series instance of default chart.
	 * 
	 * @param defChart
	 * @return
	 */
	public static Map<String, Series> getDefValueSeriesInstanceMap(
			Chart defChart )
	{
		SeriesDefinition sd = ChartUtil.getOrthogonalSeriesDefinitions( defChart,
				0 ).get( 0 );
		List<Series> seriesList = sd.getSeries( );
		Map<String, Series> seriesMap = new HashMap<String, Series>( );
		for ( Series s : seriesList )
		{
			// Series with the same id overwrite each other; the last one in the list wins.
			seriesMap.put( getSeriesID( s ), s );
		}
		return seriesMap;
	}

	/**
	 * Find the correspond series instance in default chart.
	 * 
	 * @param refSeries
	 * @param defSeriesMap
	 * @return
	 */
	public static Series findDefValueSeriesInstance( Series refSeries,
			Map<String, Series> defSeriesMap )
	{
		if ( defSeriesMap == null )
		{
			return null;
		}

		Series s = defSeriesMap.get( getSeriesID( refSeries ) );

		// Extended series not found in the map get a default from the extension, which is then
		// cached in the map for later lookups.
		if ( s == null && ChartDynamicExtension.isExtended( refSeries ) )
		{
			s = (Series) new ChartExtensionValueUpdater( ).getDefault( ComponentPackage.eINSTANCE.getSeries( ),
					"series", //$NON-NLS-1$ 
					refSeries );
			if ( s != null )
			{
				defSeriesMap.put( getSeriesID( s ), s );
			}
		}
		return s;
	}

	/**
	 * Returns valid themes by output format.
	 * 
	 * @param moduleHandle
	 * @param isHTML5Output
	 * @return
	 */
	public static List<ReportItemThemeHandle> getValidThemeHandlesFrom(
			ModuleHandle moduleHandle, boolean isHTML5Output )
	{
		List<ReportItemThemeHandle> themes;
		if ( isHTML5Output )
		{
			themes = getReferenceableThemeHandleList( moduleHandle );
		}
		else
		{
			// Otherwise only chart model themes are eligible.
			themes = getReferenceableChartModelThemeHandleList( moduleHandle );
		}
		return themes;
	}

	/**
	 * Return all theme handles referenceable by moduleHandle.
	 * 
	 * @param moduleHandle
	 *            the moduleHandle to find theme handle from.
	 * @return return a list contains theme handles.
	 */
	public static List<ReportItemThemeHandle> getReferenceableThemeHandleList(
			ModuleHandle moduleHandle )
	{
		List<ReportItemThemeHandle> themes = getAllReportItemThemeHandleList( moduleHandle );
		List<ReportItemThemeHandle> elements = new ArrayList<ReportItemThemeHandle>( );
		for ( ReportItemThemeHandle item : themes )
		{
			if ( isChartReportItemThemeHandle( item ) )
			{
				elements.add( item );
			}
		}
		return elements;
	}

	/**
	 * Returns chart model type theme handles.
	 * 
	 * @param moduleHandle
	 * @return
	 */
	public static List<ReportItemThemeHandle> getReferenceableChartModelThemeHandleList(
			ModuleHandle moduleHandle )
	{
		List<ReportItemThemeHandle> themes = getAllReportItemThemeHandleList( moduleHandle );
		List<ReportItemThemeHandle> elements = new ArrayList<ReportItemThemeHandle>( );
		for ( ReportItemThemeHandle item : themes )
		{
			if ( isChartReportItemThemeHandle( item )
					&& isChartModelTheme( item.getCustomValues( ) ) )
			{
				elements.add( item );
			}
		}
		return elements;
	}

	/**
	 * Return all theme handles referenceable by moduleHandle.
	 * 
	 * @param moduleHandle
	 *            the moduleHandle to find theme handle from.
	 * @return return a list contains theme handles.
	 */
	public static List<ReportItemThemeHandle> getAllReportItemThemeHandleList(
			ModuleHandle moduleHandle )
	{
		// Module themes come first, then themes of each library; only report item theme handles
		// are kept.
		List themeHandleList = getThemeHandles( moduleHandle );
		for ( Object o : moduleHandle.getLibraries( ) )
		{
			if ( o instanceof Library )
			{
				themeHandleList.addAll( ( (Library) o ).handle( )
						.getThemes( )
						.getContents( ) );
			}
			else if ( o instanceof LibraryHandle )
			{
				themeHandleList.addAll( ( (LibraryHandle) o ).getThemes( )
						.getContents( ) );
			}
		}

		List<ReportItemThemeHandle> elements = new ArrayList<ReportItemThemeHandle>( );
		for ( Object o : themeHandleList )
		{
			if ( o instanceof ReportItemThemeHandle )
			{
				elements.add( (ReportItemThemeHandle) o );
			}
		}
		return elements;
	}

	/**
	 * Return theme handles of moduleHandle.
	 * 
	 * @param moduleHandle
	 * 
	 * @return a list contains IThemeHandle if have or an empty list if not
	 */
	public static List<?> getThemeHandles(
			org.eclipse.birt.report.model.api.ModuleHandle moduleHandle )
	{
		// Theme slot of a report design; libraries keep themes in slot 0
		int themeSlotID = ReportDesignHandle.THEMES_SLOT;
		// Report designs keep themes in slot 10; libraries in slot 0.
		if ( moduleHandle instanceof org.eclipse.birt.report.model.api.LibraryHandle )
		{
			themeSlotID = LibraryHandle.THEMES_SLOT;
		}

		return moduleHandle.getSlot( themeSlotID )
				.getContents( );
	}

	/**
	 * Whether input ReportItemThemeHandle is the type of Chart.
	 * 
	 * @param handle
	 * @return true if is the type of "Chart", otherwise false.
	 */
	public static boolean isChartReportItemThemeHandle(
			ReportItemThemeHandle handle )
	{
		return handle != null
				&& !"Chart".equals( "" ) //$NON-NLS-1$ //$NON-NLS-2$
				&& "Chart".equals( handle.getType( ) ); //$NON-NLS-1$
	}

	/**
	 * Whether has "chart.JS" theme of Chart
	 * 
	 * @param handle
	 * @return
	 */
	public static boolean isChartJSTheme( ReportItemThemeHandle handle )
	{
		if ( isChartReportItemThemeHandle( handle )
				&& handle.getCustomValues( ) != null )
		{
			return isChartJSTheme( handle.getCustomValues( ) );
		}
		return false;
	}

	/**
	 * Whether has "chart.Model" theme of Chart
	 * 
	 * @param handle
	 * @return
	 */
	public static boolean isChartModelTheme( ReportItemThemeHandle handle )
	{
		if ( isChartReportItemThemeHandle( handle )
				&& handle.getCustomValues( ) != null )
		{
			return isChartModelTheme( handle.getCustomValues( ) );
		}
		return false;
	}

	/**
	 * Whether has "chart.Model" theme of Chart
	 * 
	 * @param themeData
	 * @return
	 */
	public static boolean isChartModelTheme( String themeData )
	{
		int themeID = getChartThemeTypeID( themeData );
		return themeID == ID_CHART_THEME_TYPE;
	}

	/**
	 * Whether has "chart.JS" theme of Chart
	 * 
	 * @param themeData
	 * @return
	 */
	public static boolean isChartJSTheme( String themeData )
	{
		int themeID = getChartThemeTypeID( themeData );
		return themeID == ID_CHART_JS_THEME_TYPE;
	}

	/**
	 * 0: unknown. 1: chart.Model theme. 2: chart.js theme.
	 * 
	 * @param themeData
	 * @return
	 */
	public static int getChartThemeTypeID( String themeData )
	{
		if ( ChartUtil.isEmpty( themeData ) )
		{
			return ID_INVALID_TYPE;
		}
		// Data shorter than 14 characters is treated as unknown rather than parsed.
		if ( themeData.length( ) < 14 )
		{
			return ID_INVALID_TYPE;
		}
		try
		{
			// The seventh character (index 6) is read as the theme type digit; a non-numeric
			// character there falls to the catch and counts as a chart model theme (1), while
			// null, empty or shorter than 14 characters count as unknown (0).
			return Integer.valueOf( themeData.substring( 6, 7 ) );
		}
		catch ( Exception e )
		{
			return ID_CHART_THEME_TYPE;
		}
	}

	/**
	 * Get expression text
	 * 
	 * @param expr
	 * @return
	 */
	public static String getExpressionText( String expr )
	{
		return ChartUtil.getExpressionText( expr );
	}

	/**
	 * Get expression type
	 * 
	 * @param expr
	 * @return
	 */
	public static String getExpressionType( String expr )
	{
		return ChartUtil.getExpressionType( expr );
	}

	/**
	 * Whether the chart model is Doughnut chart.
	 * 
	 * @param cm
	 * @return
	 */
	public static boolean isDoughnutChart( Chart cm )
	{
		if( "Doughnut Chart".equals( cm.getType( ) ) ) //$NON-NLS-1$
		{
			return true;
		}
		return ChartUtil.isDoughnutChart( cm );
	}

	/**
	 * Is output of Chart under Actuate environment iPortal.
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isiPortalEnabled( IReportContext context )
	{
		return isIVEnabled( context ) || isDAEnabled( context );
	}

	/**
	 * Is output of Chart under Actuate environment iPortal Interactive Viewer.
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isIVEnabled( IReportContext context )
	{
		Object flag = context.getAppContext( )
				.get( "EnableChartIVFlag" ); //$NON-NLS-1$
		if ( Boolean.TRUE.equals( flag ) )
		{
			Object urlFormat = context.getAppContext( )
					.get( "URL_PARAM_FORMAT" ); //$NON-NLS-1$
			// The flag counts only when the URL parameter format is exactly the empty string; a
			// missing entry gives false.
			return "".equals( urlFormat ); //$NON-NLS-1$
		}
		return false;
	}
	
	/**
	 * Is output of Chart under Actuate BRS environmental.
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isBRSEnabled( IReportContext context )
	{
		Object flag = context.getAppContext( )
				.get( "EnableChartBRSFlag" ); //$NON-NLS-1$
		if ( Boolean.TRUE.equals( flag ) )
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Is output of Chart under Actuate environment iPortal Dashboard Adapter.
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isDAEnabled( IReportContext context )
	{
		Object flag = context.getAppContext( )
				.get( "EnableChartDAFlag" ); //$NON-NLS-1$
		if ( Boolean.TRUE.equals( flag ) )
		{
			Object urlFormat = context.getAppContext( )
					.get( "URL_PARAM_FORMAT" ); //$NON-NLS-1$
			// Same rule as isIVEnabled: the URL parameter format must be exactly empty.
			return "".equals( urlFormat ); //$NON-NLS-1$
		}
		return false;
	}

	/**
	 * Return bookmark, prefixed with HTMLIDNamespace if defined.
	 * 
	 * @param context
	 * @param info
	 * @return
	 */
	public static String getHTMLBookmark( IReportContext context,
			IReportItemPresentationInfo info )
	{
		String bookmark = info.getExtendedItemContent( ).getBookmark( );

		String namespace = (String) context.getRenderOption( )
				.getOption( "HTMLIDNamespace" ); //$NON-NLS-1$

		// Without a namespace the bookmark is returned unprefixed; with one, e.g. "ns" and "b1"
		// give "ns_b1".
		if ( namespace != null )
		{
			// Prefix the bookmark
			return namespace + '_' + bookmark;
		}
		else
		{
			return bookmark;
		}
	}

	/**
	 * Return absolute URL.
	 * 
	 * @param relativeURL
	 * @param reportContext
	 * @return
	 */
	public static String getAbsoluteURL( String relativeURL,
			IReportContext reportContext )
	{
		if ( reportContext != null && reportContext.getRenderOption( ) != null )
		{
			String baseURL = ChartUtil.stringBlankValue( reportContext.getRenderOption( )
					.getAppBaseURL( ) );
			// A slash is inserted only when a base URL exists, so an empty base leaves the
			// relative URL unchanged.
			if ( baseURL.length( ) > 0 )
			{
				baseURL += "/"; //$NON-NLS-1$
			}
			return baseURL + relativeURL;
		}
		else
		{
			return relativeURL;

		}
	}



	/**
	 * Return the linked data model of the item's data set or cube, or null when it uses neither.
	 */
	private static LinkedDataModelHandle getLinkedDataModel( ReportItemHandle itemHandle )
	{
		if ( itemHandle.getDataSet( ) instanceof LinkedDataModelDataSetHandle )
		{
			return ( (LinkedDataModelDataSetHandle) itemHandle.getDataSet( ) ).getLinkedDataModel( );
		}
		if ( itemHandle.getCube( ) instanceof LinkedDataModelCubeHandle )
		{
			return ( (LinkedDataModelCubeHandle) itemHandle.getCube( ) ).getLinkedDataModel( );
		}
		return null;
	}

	/**
	 * Return whether chart report item is using LinkedDataModel.
	 * 
	 * @param itemHandle
	 * @return
	 */
	public static boolean isUsingLinkedDataModel( ReportItemHandle itemHandle )
	{
		ReportItemHandle handle = null;
		if ( ChartItemUtil.isReportItemReference( itemHandle )
				|| ChartItemUtil.isInMultiViews( itemHandle ) )
		{
			handle = ChartItemUtil.getReportItemReference( itemHandle );
		}
		if ( handle == null )
		{
			handle = ChartItemUtil.getInheritedHandle( itemHandle );
		}
		// The item's own handle is used when it neither references nor inherits from another item.
		handle = handle == null ? itemHandle : handle;
		return getLinkedDataModel( handle ) != null;
	}
	
	/**
	 * Return whether chart report item is using LinkedDataSet(oLAP).
	 * 
	 * @param itemHandle
	 * @return
	 */
	public static boolean isUsingLinkedDataSet( ReportItemHandle itemHandle )
	{
		// A bound cube that is not a linked data model cube rules out a linked data set
		// immediately.
		if ( itemHandle != null
				&& itemHandle.getCube( ) != null
				&& !( LinkedDataModelCubeHandle.class.isInstance(itemHandle.getCube( ) )) )
		{
			return false;
		}
		ReportItemHandle handle = null;
		if ( ChartItemUtil.isReportItemReference( itemHandle )
				|| ChartItemUtil.isInMultiViews( itemHandle ) )
		{
			handle = ChartItemUtil.getReportItemReference( itemHandle );
		}
		if ( handle == null )
		{
			handle = ChartItemUtil.getInheritedHandle( itemHandle );
		}
		// When no extended item is found by reference or inheritance, the nearest enclosing
		// crosstab is used instead; a linked data model reached through a crosstab does not count
		// as a linked data set.
		boolean isCrosstab = false;
		if ( !( handle instanceof ExtendedItemHandle ) )
		{
			DesignElementHandle container = itemHandle.getContainer( );
			while ( container != null )
			{
				if ( container instanceof ExtendedItemHandle
						&& "Crosstab".equals( ( (ExtendedItemHandle) container ).getExtensionName( ) ) ) //$NON-NLS-1$
				{
					handle = (ReportItemHandle) container;
					isCrosstab = true;
					break;
				}
				container = container.getContainer( );
			}
		}
		else
		{
			isCrosstab = "Crosstab".equals( ( (ExtendedItemHandle) handle ).getExtensionName( ) ); //$NON-NLS-1$
		}
		// Falls back to the item itself when neither reference, inheritance nor a crosstab
		// container supplied a handle.
		handle = handle == null ? itemHandle : handle;		
		// Linked data model present but inside or via a crosstab returns false; that case is what
		// isUsingLinkedCube reports true for.
		return getLinkedDataModel( handle ) != null && !isCrosstab;
	}

	public static boolean isUsingLinkedCube(ReportItemHandle itemHandle)
	{
		ReportItemHandle handle = null;
		if (ChartItemUtil.isReportItemReference(itemHandle)
				|| ChartItemUtil.isInMultiViews(itemHandle)) {
			handle = ChartItemUtil.getReportItemReference(itemHandle);
		}
		boolean isCrosstab = false;
		if (!(handle instanceof ExtendedItemHandle)) {
			DesignElementHandle container = itemHandle.getContainer();
			while (container != null) {
				if (container instanceof ExtendedItemHandle
						&& "Crosstab".equals(((ExtendedItemHandle) container).getExtensionName())) { //$NON-NLS-1$
					handle = (ReportItemHandle) container;
					isCrosstab = true;
					break;
				}
				container = container.getContainer();
			}
		} else {
			isCrosstab = "Crosstab".equals(((ExtendedItemHandle) handle)
					.getExtensionName()); //$NON-NLS-1$
		}
		// True only for the crosstab case, the complement of isUsingLinkedDataSet for a handle
		// with a linked data model.
		if (handle != null && getLinkedDataModel(handle) != null
				&& isCrosstab) {
			return true;
		}
		return false;
	}
	
	/**
	 * Return whether chart report item is bound to a cube that is not a
	 * linked data set.
	 * 
	 * @param itemHandle
	 * @return
	 */
	public static boolean isUsingCube( ReportItemHandle itemHandle )
	{
		return ChartCubeUtil.getBindingCube( itemHandle ) != null && !isUsingLinkedDataSet( itemHandle );
	}
	
	/**
	 * Return whether chart report item is bound to a data set and not using a
	 * linked cube.
	 * 
	 * @param itemHandle
	 * @return
	 */
	public static boolean isUsingDataSet( ReportItemHandle itemHandle )
	{
		return ChartItemUtil.getBindingDataSet( itemHandle ) != null && !isUsingLinkedCube( itemHandle );
	}
	
	/**
	 * Return cube handle binding to chart report item if has.
	 * 
	 * @param itemHandle
	 * @return
	 */
	public static CubeHandle getBindingCubeHandle( ReportItemHandle itemHandle )
	{
		if ( isUsingCube( itemHandle ) )
		{
			return ChartCubeUtil.getBindingCube( itemHandle );
		}
		return null;
	}

	/**
	 * Return dataset handle binding to chart report item if has.
	 * 
	 * @param itemHandle
	 * @return
	 */
	public static DataSetHandle getBindingDataSetHandle(
			ReportItemHandle itemHandle )
	{
		if ( isUsingDataSet( itemHandle ) )
		{
			return ChartCubeUtil.getBindingDataSet( itemHandle );
		}
		return null;
	}
	
	/**
	 * Return whether all column bindings are auto cube binding.
	 * 
	 * @param columnBindings
	 * @return
	 */
	public static boolean checkCubeBindings( ExtendedItemHandle handle, Iterator<ComputedColumnHandle> columnBindings )
	{
		// Column bindings are checked only for a plain cube; every other source passes.
		if ( isUsingCube( handle ) && !isUsingLinkedCube( handle ) )
		{
			return ChartCubeUtil.checkColumnbindingForCube( columnBindings );
		}
		return true;
	}

	/**
	 * return whether the output format is JS.
	 */
	public static boolean isJSType( ExtendedItemHandle handle )
	{
		Object outputFormat = handle.getProperty( "outputFormat" ); //$NON-NLS-1$

		// Case-insensitive, so "js" and "Js" also count.
		return outputFormat instanceof String && "JS".equalsIgnoreCase( (String) outputFormat ); //$NON-NLS-1$
	}
	
	public static boolean isUsingLinkedDataSetDirectly(
			ReportItemHandle handle )
	{
		return isUsingLinkedDataModel( handle )
				&& !ChartItemUtil.isChartInheritGroups( handle )
				&& ChartItemUtil.getReportItemReference( handle ) == null;
	}
	
	/**
	 * Get available themes(theme's qualified name) from input module.
	 * 
	 * @param moduleHandle
	 * @param bJSType
	 * @param noneText
	 * @return
	 */
	public static String[] getAvailableThemes( ModuleHandle moduleHandle,
			boolean bJSType, String noneText )
	{
		List<ReportItemThemeHandle> themes = getValidThemeHandlesFrom( moduleHandle, bJSType );
		int size = themes.size( );
		if ( noneText != null )
		{
			size++;
		}
		// With noneText given, the array is one longer and noneText sits at index 0, shifting
		// every theme name by one; e.g. 3 themes give {noneText, t0, t1, t2}.
		String[] items = new String[size];
		int arrayIndex = 0;
		if ( noneText != null )
		{
			items[0] = noneText;
			arrayIndex++;
		}

		for ( int i = 0; i < themes.size( ); i++ )
		{
			items[i + arrayIndex] = themes.get( i ).getQualifiedName( );
		}

		return items;
	}
	
	/**
	 * Return the timeout for converting the chart to image.
	 * 
	 * Taken from the rtc state, else from the system property, else the
	 * default timeout.
	 */
	public static long getChartConvertToImageTimeOut( RunTimeContext rtc )
	{
		long lTimeOut = ActuateChartItemUtil.DEFAULT_CHART_CONVERT_TO_IMAGE_TIME_OUT;

		// The run-time context state takes precedence; the system property is read only when the
		// state is absent.
		Object contextTimeOut = rtc.getState( "BIRT_CHART_CONVERT_TO_IMAGE_TIME_OUT" ); //$NON-NLS-1$
		if ( contextTimeOut != null )
		{
			// Assumes the state value is a Number; any other type throws ClassCastException.
			lTimeOut = ( (Number) contextTimeOut ).longValue( );
		}
		else
		{
			String jvmTimeOut = SecurityUtil.getSysProp( "BIRT_CHART_CONVERT_TO_IMAGE_TIME_OUT" ); //$NON-NLS-1$
			if ( jvmTimeOut != null )
			{
				try
				{
					lTimeOut = Long.parseLong( jvmTimeOut );
				}
				catch ( NumberFormatException e )
				{
					lTimeOut = ActuateChartItemUtil.DEFAULT_CHART_CONVERT_TO_IMAGE_TIME_OUT;
				}
			}
		}

		// Zero or negative values from either the context or the system property fall back to the
		// 6 second default.
		if ( lTimeOut <= 0 )
		{
			// if the lTimeOut <= 0 , get default timeout
			lTimeOut = ActuateChartItemUtil.DEFAULT_CHART_CONVERT_TO_IMAGE_TIME_OUT;
		}
		return lTimeOut;
	}
	
	/**
	 * Update chart data sorting if the series uses linked dataset.
	 * @param handle
	 * @param cm
	 */
	public static void updateChartDataSorting( ReportItemHandle handle,
			Chart cm )
	{
		if ( isUsingLinkedDataSetDirectly( handle ) )
		{
			List<SeriesDefinition> orthogonalSDs = ChartUtil.getAllOrthogonalSeriesDefinitions( cm );
			for ( SeriesDefinition sd : orthogonalSDs )
			{
				// Only definitions without explicit sorting get ascending order, keyed on their
				// own query expression.
				if ( !sd.isSetSorting( ) || sd.getSorting( ) == null )
				{
					sd.setSorting( SortOption.ASCENDING_LITERAL );

					String expression = sd.getQuery( ).getDefinition( );
					Query sortQuery = sd.getSortKey( );
					if ( sortQuery == null )
					{
						sortQuery = QueryImpl.create( expression );
						// The new sort key receives the definition's adapters so change
						// notification reaches it as well.
						sortQuery.eAdapters( ).addAll( sd.eAdapters( ) );
						sd.setSortKey( sortQuery );
					}
					else
					{
						sortQuery.setDefinition( expression );
					}
				}
			}
			// Update the base series sort key if grouping is enabled.
			List<SeriesDefinition> baseSDs = ChartUtil.getBaseSeriesDefinitions( cm );
			for ( SeriesDefinition sd : baseSDs )
			{
				// Base series are sorted only when grouping is enabled and no sorting was set; the
				// first data definition is the key.
				if ( sd.getGrouping( ) != null
						&& sd.getGrouping( ).isEnabled( )
						&& ( !sd.isSetSorting( ) || sd.getSorting( ) == null ) )
				{
					sd.setSorting( SortOption.ASCENDING_LITERAL );
					String expression = sd.getDesignTimeSeries( )
							.getDataDefinition( )
							.get( 0 )
							.getDefinition( );
					Query sortQuery = sd.getSortKey( );
					if ( sortQuery == null )
					{
						sortQuery = QueryImpl.create( expression );
						sortQuery.eAdapters( ).addAll( sd.eAdapters( ) );
						sd.setSortKey( sortQuery );
					}
					else
					{
						sortQuery.setDefinition( expression );
					}
				}
			}

		}
	}
	
	/**
	 * Set default theme if have.
	 * 
	 * @param itemHandle
	 * @throws SemanticException
	 */
	public static void setDefaultThemeName( ExtendedItemHandle itemHandle )
			throws SemanticException
	{
		// Only chart model themes are searched, and the first one with the default qualified name
		// is applied.
		List<ReportItemThemeHandle> rithList = ActuateChartItemUtil.getReferenceableChartModelThemeHandleList( itemHandle.getModuleHandle( ) );
		for ( ReportItemThemeHandle rith : rithList )
		{
			if ( ActuateChartItemUtil.DEFAULT_CHART_THEME.equals( rith.getQualifiedName( )) )
			{
				itemHandle.setThemeName( rith.getQualifiedName( ) );
				break;
			}
		}
	}
	
	/**
	 * This method will check required contition (1. category is date-time type 2. grouping is used 3. not keeping hierarchy)
	 * for chart category axis
	 */
	public static boolean notKeepHierarchyOnCategoryWithDateType(Chart cm)	
	{
		// Reads the first base series definition without a check, so a chart with none throws.
		SeriesGrouping sg = ChartUtil.getBaseSeriesDefinitions( cm )
					.get( 0 ).getGrouping( );
		return !ChartItemUtil.isKeepCubeHierarchyOnCategory( cm )
				&& sg != null
				&& sg.isEnabled( )
				&& sg.getGroupType( ) == DataType.DATE_TIME_LITERAL;
	}
	
	/**
	 * This method will check required contition (1. series grouping is date-time type 2. not keeping hierarchy)
	 * for chart series axis
	 */
	public static boolean notKeepHierarchyOnSeriesWithDateType(Chart cm)	
	{
		// Reads the first orthogonal series definition without a check; an empty series query
		// returns false.
		Query query = ChartUtil.getAllOrthogonalSeriesDefinitions( cm )
				.get( 0 )
				.getQuery( );
		if ( query == null )
		{
			return false;
		}
		SeriesGrouping sg = query.getGrouping( );
		return !ChartUtil.isEmpty( query.getDefinition( ) ) 
				&& !ChartItemUtil.isKeepCubeHierarchyOnSeries( cm )
				&& sg != null
				&& sg.getGroupType( ) == DataType.DATE_TIME_LITERAL;
	}
}
