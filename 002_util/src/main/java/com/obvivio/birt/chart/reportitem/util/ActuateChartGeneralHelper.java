/*
 * Gives chart-editor code one typed property object per chart setting, each with its own get, set,
 * isSet, unset and isSupported logic. A helper wraps a report item handle and its chart model, and
 * each pXxx factory returns an anonymous ChartGeneralProperty that reads and writes either the
 * chart's extended properties, the chart or first pie series model, or the handle itself. JS-only
 * settings check the handle's output format when the factory is called, so a property obtained
 * before the format changes keeps its old behaviour. bindModel pushes the wrapped chart back onto
 * the report item so later edits reach it.
 */
package com.obvivio.birt.chart.reportitem.util;

import org.eclipse.birt.chart.log.ILogger;
import org.eclipse.birt.chart.log.Logger;
import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.ChartWithoutAxes;
import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.type.PieSeries;
import org.eclipse.birt.chart.reportitem.api.ChartItemUtil;
import org.eclipse.birt.chart.reportitem.api.ChartReportItemConstants;
import org.eclipse.birt.chart.util.ChartUtil;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.ModuleHandle;
import org.eclipse.birt.report.model.api.ReportItemThemeHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.extension.IReportItem;

/**
 * Holds the handle and chart fixed for its lifetime; every property it hands out reads and writes
 * these two objects.
 */
public class ActuateChartGeneralHelper implements IChartGeneralHelper<Chart>,
		ActuateChartReportItemConstants, ChartReportItemConstants
{
	
	private final ExtendedItemHandle eih;
	private final Chart cm;
	
	/**
	 * Shared by all instances; it logs SemanticExceptions from handle writes instead of passing
	 * them to the caller.
	 */
	protected static ILogger logger = Logger.getLogger( "com.obvivio.birt.chart.reportitem/trace" ); //$NON-NLS-1$;
	
	/**
	 * Loads the chart from the handle once, so later changes to the handle's chart are not seen by
	 * this helper.
	 */
	public ActuateChartGeneralHelper( ExtendedItemHandle eih )
	{
		this( eih, ChartItemUtil.getChartFromHandle( eih ) );
	}
	
	public ActuateChartGeneralHelper( ExtendedItemHandle eih, Chart cm )
	{
		this.eih = eih;
		this.cm = cm;
	}
	
	public Chart getModel( )
	{
		return cm;
	}
	
	/**
	 * Stores the wrapped chart on the report item under "chart.instance"; does nothing when the
	 * handle has no chart report item.
	 */
	public void bindModel( )
	{
		IReportItem item = ChartItemUtil.getChartReportItemFromHandle( eih );
		if ( item != null )
		{
			item.setProperty( "chart.instance", cm ); //$NON-NLS-1$
		}
	}
	
	private boolean isJSType( )
	{
		return ActuateChartItemUtil.isJSType( eih );
	}
	
	// supported in JS
	
	private boolean isXZooming( )
	{
		// The zoom setting is one string in which the letters 'x' and 'y' flag each axis; a
		// missing property reads as empty, so no zoom.
		String zoomType = ActuateChartItemUtil.getStringProperty( cm,
				EXTENDED_PROPERTY_JSCHART_ZOOM,
				"" ); //$NON-NLS-1$
		return zoomType.indexOf( 'x' ) >= 0;
	}
	
	/**
	 * Rebuilds the whole zoom string so the Y flag survives; for example, with "y" stored, passing
	 * true writes "xy", and from "xy" passing false leaves "y".
	 */
	private void setXZooming( boolean value )
	{
		String zoomType;
		if ( isYZooming( ) )
		{
			zoomType = value ? "xy" : "y"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		else
		{
			zoomType = value ? "x" : ""; //$NON-NLS-1$ //$NON-NLS-2$
		}
		ChartUtil.setExtendedProperty( cm, EXTENDED_PROPERTY_JSCHART_ZOOM, zoomType );
	}
	
	private boolean isYZooming( )
	{
		String zoomType = ActuateChartItemUtil.getStringProperty( cm,
				EXTENDED_PROPERTY_JSCHART_ZOOM, ""); //$NON-NLS-1$
		return zoomType.indexOf( 'y' ) >= 0;
	}
	
	/**
	 * Mirror of setXZooming: keeps the X flag, so "x" plus true gives "xy", and "xy" plus false
	 * gives "x".
	 */
	private void setYZooming( boolean value )
	{
		String zoomType;
		if ( isXZooming( ) )
		{
			zoomType = value ? "xy" : "x"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		else
		{
			zoomType = value ? "y" : ""; //$NON-NLS-1$ //$NON-NLS-2$
		}
		ChartUtil.setExtendedProperty( cm, EXTENDED_PROPERTY_JSCHART_ZOOM,
				zoomType );
	}
	
	
	public static String[] getAvailableThemes( ModuleHandle moduleHandle,
			boolean bJSType,
			String noneText )
	{
		return ActuateChartItemUtil.getAvailableThemes( moduleHandle,
				bJSType,
				noneText );
	}
	
	/**
	 * Switches the handle's "outputFormat" between JS and SVG; canAuto is false because the value
	 * is always one of the two.
	 */
	public ChartGeneralProperty<Boolean> pJSType( )
	{
		return new ChartGeneralProperty<Boolean>( ) {

			public Boolean get( )
			{
				return isJSType( );
			}

			public void set( Boolean value )
			{
				try
				{
					eih.setProperty( "outputFormat", //$NON-NLS-1$
							value.booleanValue( ) ? JS_OUTPUT_FORMAT
									: SVG_OUTPUT_FORMAT );
				}
				catch ( SemanticException e )
				{
					logger.log( e );
				}
			}

			@Override
			public boolean canAuto( )
			{
				return false;
			}

			@Override
			public boolean isSupported( )
			{
				return true;
			}
		};
	}
	
	
	// supported in JS
	
	public ChartGeneralProperty<Boolean> pUseAnimation( )
	{
		// Decided once when the factory is called; for non-JS output the caller gets a bare
		// ChartGeneralProperty rather than this extended-property one.
		if ( !isJSType( ) )
		{
			return new ChartGeneralProperty<Boolean>( );
		}
		
		return new ChartGeneralProperty<Boolean>( ) {

			public Boolean get( )
			{
				// Reads as true when the property is absent, so animation is on until someone
				// stores false.
				return ActuateChartItemUtil.getBooleanProperty( cm,
						EXTENDED_PROPERTY_JSCHART_ANIMATION,
						true );
			}

			public void set( Boolean value )
			{
				// Stored as the string form of the Boolean; unset removes the key so get falls
				// back to its default.
				ChartUtil.setExtendedProperty( cm, EXTENDED_PROPERTY_JSCHART_ANIMATION, String.valueOf( value ) );
			}

			@Override
			public boolean isSet( )
			{
				return ChartUtil.getExtendedProperty( cm, EXTENDED_PROPERTY_JSCHART_ANIMATION ) != null;
			}

			@Override
			public void unset( )
			{
				ChartUtil.remvoeExtendedProperty( cm, EXTENDED_PROPERTY_JSCHART_ANIMATION );
			}
			
			@Override
			public boolean isSupported( )
			{
				return true;
			}
		};
	}
	
	
	// supported in JS
	
	public ChartGeneralProperty<Boolean> pGlassStyle( )
	{
		if ( !isJSType( ) )
		{
			return new ChartGeneralProperty<Boolean>( );
		}
		
		return new ChartGeneralProperty<Boolean>( ) {

			public Boolean get( )
			{
				// Defaults to false when the property is missing, unlike animation, which defaults
				// to true.
				return ActuateChartItemUtil.getBooleanProperty( cm,
						EXTENDED_PROPERTY_JSCHART_GLASS,
						false );
			}

			public void set( Boolean value )
			{
				ChartUtil.setExtendedProperty( cm, EXTENDED_PROPERTY_JSCHART_GLASS, String.valueOf( value ) );
			}

			@Override
			public boolean isSet( )
			{
				return ChartUtil.getExtendedProperty( cm, EXTENDED_PROPERTY_JSCHART_GLASS ) != null;
			}

			@Override
			public void unset( )
			{
				ChartUtil.remvoeExtendedProperty( cm, EXTENDED_PROPERTY_JSCHART_GLASS );
			}

			@Override
			public boolean isSupported( )
			{
				return true;
			}
		};
	}
	
	
	// supported in JS
	
	public ChartGeneralProperty<Boolean> pXZoom( )
	{
		if ( !isJSType( ) )
		{
			return new ChartGeneralProperty<Boolean>( );
		}
		
		// X zoom has no separate unset; setting false clears only the 'x' flag and leaves any 'y'
		// flag.
		return new ChartGeneralProperty<Boolean>( ) {

			public Boolean get( )
			{
				return isXZooming( );
			}

			public void set( Boolean value )
			{
				setXZooming( value );
			}

			@Override
			public boolean canAuto( )
			{
				return false;
			}

			@Override
			public boolean isSupported( )
			{
				return true;
			}
		};
	}
	
	
	// supported in JS
	
	public ChartGeneralProperty<Boolean> pYZoom( )
	{
		if ( !isJSType( ) )
		{
			return new ChartGeneralProperty<Boolean>( );
		}
		
		return new ChartGeneralProperty<Boolean>( ) {

			public Boolean get( )
			{
				return isYZooming( );
			}

			public void set( Boolean value )
			{
				setYZooming( value );
			}

			@Override
			public boolean canAuto( )
			{
				return false;
			}

			@Override
			public boolean isSupported( )
			{
				return true;
			}
		};
	}
	
	
	/**
	 * Maps the radius onto the chart's coverage value; every method except isSupported casts the
	 * model, so call isSupported first or a chart with axes throws ClassCastException.
	 */
	public ChartGeneralProperty<Integer> pOutterRadius( )
	{
		return new ChartGeneralProperty<Integer>( ) {
			
			private ChartWithoutAxes getChart( )
			{
				return (ChartWithoutAxes)getModel( );
			}

			public Integer get( )
			{
				// Coverage is a double and is cut to an int here, so 55.9 reads as 55.
				return (int)getChart( ).getCoverage( );
			}

			public void set( Integer value )
			{
				getChart( ).setCoverage( value );
			}
			
			@Override
			public boolean isSet( )
			{
				return getChart( ).isSetCoverage( );
			}
			
			@Override
			public void unset( )
			{
				getChart( ).unsetCoverage( );
			}
			
			@Override
			public boolean isSupported( )
			{
				return getModel( ) instanceof ChartWithoutAxes;
			}
		};
	}
	
	
	/**
	 * Works on the first orthogonal series definition only; get(0) throws when the chart has none.
	 */
	public ChartGeneralProperty<Boolean> pInnerRadiusPercent( )
	{
		return new ChartGeneralProperty<Boolean>( ) {
			
			private PieSeries getFirstYSeries( )
			{
				// get the first Y type series
				Series series = ChartUtil.getAllOrthogonalSeriesDefinitions(cm).get( 0 ).getDesignTimeSeries( );
				if ( series instanceof PieSeries )
				{
					return (PieSeries)series;
				}
				return null;
			}

			public Boolean get( )
			{
				PieSeries pie = getFirstYSeries( );
				// A non-pie first series reads as false and ignores writes, since every method
				// guards on null.
				return pie != null ? pie.isInnerRadiusPercent( ) : false;
			}

			public void set( Boolean value )
			{
				PieSeries pie = getFirstYSeries( );
				if ( pie != null )
				{
					// A null value is treated as a request to clear the flag instead of storing
					// it.
					if (value == null)
					{
						unset( );
					}
					else
					{
						pie.setInnerRadiusPercent( value );
					}
				}
			}
			
			@Override
			public boolean isSet( )
			{
				PieSeries pie = getFirstYSeries( );
				return pie != null ? pie.isSetInnerRadiusPercent( ) : false;
			}
			
			@Override
			public void unset( )
			{
				PieSeries pie = getFirstYSeries( );
				if ( pie != null )
				{
					pie.unsetInnerRadiusPercent( );
				}
			}
			
			@Override
			public boolean isSupported( )
			{
				return getFirstYSeries( ) != null;
			}
		};
	}
	
	
	public ChartGeneralProperty<Integer> pInnerRadius( )
	{
		return new ChartGeneralProperty<Integer>( ) {
			
			private PieSeries getFirstYSeries( )
			{
				// get the first Y type series
				Series series = ChartUtil.getAllOrthogonalSeriesDefinitions(cm).get( 0 ).getDesignTimeSeries( );
				if ( series instanceof PieSeries )
				{
					return (PieSeries)series;
				}
				return null;
			}

			public Integer get( )
			{
				// Reads 0 when unset, which matches set, where 0 clears the value; so 0 and unset
				// look the same to callers.
				return isSet( ) ? (int)getFirstYSeries( ).getInnerRadius( )
						: 0;
			}

			public void set( Integer value )
			{
				PieSeries pie = getFirstYSeries( );
				if ( pie != null )
				{
					// Zero stands for no inner radius, so it unsets the property rather than
					// storing 0.
					if ( value == 0 )
					{
						unset( );
					}
					else
					{
						pie.setInnerRadius( value );
					}
				}
			}
			
			@Override
			public boolean isSet( )
			{
				PieSeries pie = getFirstYSeries( );
				return pie != null ? pie.isSetInnerRadius( ) : false;
			}
			
			@Override
			public void unset( )
			{
				PieSeries pie = getFirstYSeries( );
				if ( pie != null )
				{
					pie.unsetInnerRadius( );
				}
			}
			
			@Override
			public boolean isSupported( )
			{
				return getFirstYSeries( ) != null;
			}
		};
	}
	
	
	public ChartGeneralProperty<String> pThemeName( )
	{
		return new ChartGeneralProperty<String>( ) {

			public String get( )
			{
				// Returns the qualified theme name, or null when the item has no theme; isSet
				// relies on this null.
				ReportItemThemeHandle theme = eih.getTheme( );
				if ( theme == null )
				{
					return null;
				}
				else
				{
					return theme.getQualifiedName( );
				}
			}

			public void set( String value )
			{
				try
				{
					// Errors from the model are logged, so a rejected theme name leaves the old
					// theme in place without notice.
					eih.setThemeName(value);
				}
				catch ( SemanticException e )
				{
					logger.log(e);
				}
			}

			@Override
			public boolean isSet( )
			{
				return get( ) != null;
			}

			// Clearing is done by setting a null theme name on the handle.
			@Override
			public void unset( )
			{
				set(null);
			}

			@Override
			public boolean isSupported( )
			{
				return true;
			}
		};
	}
	
	// supported in JS
	
	public ChartGeneralProperty<Boolean> pRangeSelector( )
	{
		if ( !isJSType( ) )
		{
			return new ChartGeneralProperty<Boolean>( );
		}
		
		return new ChartGeneralProperty<Boolean>( ) {

			public Boolean get( )
			{
				// Range selector, navigator and scroll follow the same pattern: boolean stored as
				// a string key, false when absent, unset removes the key.
				return ActuateChartItemUtil.getBooleanProperty( cm,
						EXTENDED_PROPERTY_JSCHART_RANGE_SELECTOR,
						false );
			}

			public void set( Boolean value )
			{
				ChartUtil.setExtendedProperty( cm, EXTENDED_PROPERTY_JSCHART_RANGE_SELECTOR, String.valueOf( value ) );
			}

			@Override
			public boolean isSet( )
			{
				return ChartUtil.getExtendedProperty( cm, EXTENDED_PROPERTY_JSCHART_RANGE_SELECTOR ) != null;
			}

			@Override
			public void unset( )
			{
				ChartUtil.remvoeExtendedProperty( cm, EXTENDED_PROPERTY_JSCHART_RANGE_SELECTOR );
			}

			@Override
			public boolean isSupported( )
			{
				return true;
			}
		};
	}
	
	
	// supported in JS
	
	public ChartGeneralProperty<Boolean> pNavigator( )
	{
		if ( !isJSType( ) )
		{
			return new ChartGeneralProperty<Boolean>( );
		}
		
		return new ChartGeneralProperty<Boolean>( ) {

			public Boolean get( )
			{
				return ActuateChartItemUtil.getBooleanProperty( cm,
						EXTENDED_PROPERTY_JSCHART_NAVIGATOR,
						false );
			}

			public void set( Boolean value )
			{
				ChartUtil.setExtendedProperty( cm, EXTENDED_PROPERTY_JSCHART_NAVIGATOR, String.valueOf( value ) );
			}

			@Override
			public boolean isSet( )
			{
				return ChartUtil.getExtendedProperty( cm, EXTENDED_PROPERTY_JSCHART_NAVIGATOR ) != null;
			}

			@Override
			public void unset( )
			{
				ChartUtil.remvoeExtendedProperty( cm, EXTENDED_PROPERTY_JSCHART_NAVIGATOR );
			}

			@Override
			public boolean isSupported( )
			{
				return true;
			}
		};
	}
	
	
	// supported in JS
	
	public ChartGeneralProperty<Boolean> pScroll( )
	{
		if ( !isJSType( ) )
		{
			return new ChartGeneralProperty<Boolean>( );
		}
		
		return new ChartGeneralProperty<Boolean>( ) {

			public Boolean get( )
			{
				return ActuateChartItemUtil.getBooleanProperty( cm,
						EXTENDED_PROPERTY_JSCHART_SCROLL,
						false );
			}

			public void set( Boolean value )
			{
				ChartUtil.setExtendedProperty( cm, EXTENDED_PROPERTY_JSCHART_SCROLL, String.valueOf( value ) );
			}

			@Override
			public boolean isSet( )
			{
				return ChartUtil.getExtendedProperty( cm, EXTENDED_PROPERTY_JSCHART_SCROLL ) != null;
			}

			@Override
			public void unset( )
			{
				ChartUtil.remvoeExtendedProperty( cm, EXTENDED_PROPERTY_JSCHART_SCROLL );
			}

			@Override
			public boolean isSupported( )
			{
				return true;
			}
		};
	}
}
