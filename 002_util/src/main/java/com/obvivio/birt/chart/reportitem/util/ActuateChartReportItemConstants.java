/*
 * Names shared by chart report item code: keys for extended properties kept on the chart model,
 * chart script event names, element and attribute names for theme definitions, output format
 * values, and integer theme type ids.
 */
package com.obvivio.birt.chart.reportitem.util;

public interface ActuateChartReportItemConstants
{

	// JS Chart Properties
	
	String EXTENDED_PROPERTY_THEME_CLIENT_SCRIPT = "theme.client.script"; //$NON-NLS-1$
	String EXTENDED_PROPERTY_CLIENT_SCRIPT = "jschart.client.script"; //$NON-NLS-1$
	String EXTENDED_PROPERTY_JSCHART_THEME = "jschart.theme"; //$NON-NLS-1$
	String EXTENDED_PROPERTY_JSCHART_GLASS = "jschart.glass.style"; //$NON-NLS-1$
	String EXTENDED_PROPERTY_JSCHART_ANIMATION = "jschart.animation"; //$NON-NLS-1$
	/**
	 * Holds "x", "y", "xy" or an empty string, as written by the helper's zoom setters.
	 */
	String EXTENDED_PROPERTY_JSCHART_ZOOM = "jschart.zoom"; //$NON-NLS-1$
	String EXTENDED_PROPERTY_JSCHART_RANGE_SELECTOR = "jschart.range.selector"; //$NON-NLS-1$
	String EXTENDED_PROPERTY_JSCHART_NAVIGATOR = "jschart.navigator"; //$NON-NLS-1$
	String EXTENDED_PROPERTY_JSCHART_SCROLL = "jschart.scroll"; //$NON-NLS-1$
	
	String EXTENDED_PROPERTY_JSCHART_SERIES_SHADOW = "jschart.series.shadow"; //$NON-NLS-1$
	
	String EXTENDED_PROPERTY_JSCHART_DATAGROUPING = "jschart.datagrouping"; //$NON-NLS-1$

	// ScriptLables
	String SCRIPT_BEFORE_GENERATION = "beforeGeneration"; //$NON-NLS-1$
	String SCRIPT_BEFORE_RENDERING = "beforeRendering"; //$NON-NLS-1$
	String SCRIPT_BEFORE_DRAW_AXIS = "beforeDrawAxis"; //$NON-NLS-1$
	String SCRIPT_BEFORE_DRAW_SERIES = "beforeDrawSeries"; //$NON-NLS-1$
	String SCRIPT_BEFORE_DRAW_DATAPOINT = "beforeDrawDataPoint"; //$NON-NLS-1$
	String SCRIPT_AFTER_RENDERING = "afterRendering"; //$NON-NLS-1$

	// jstheme definition elements
	String TAG_ELE_JS_THEME = "jstheme"; //$NON-NLS-1$
	String TAG_ELE_PROPERTY = "property"; //$NON-NLS-1$
	String TAG_ATTR_NAME = "name"; //$NON-NLS-1$
	String TAG_ATTR_VALUE = "value"; //$NON-NLS-1$

	/**
	 * One of the two values the helper writes to the handle's "outputFormat" property.
	 */
	String JS_OUTPUT_FORMAT = "JS"; //$NON-NLS-1$
	
	String SVG_OUTPUT_FORMAT = "SVG"; //$NON-NLS-1$

	// Theme type
	String CHART_THEME_TYPE = "Chart"; //$NON-NLS-1$
	/**
	 * Zero marks an unknown theme type; the other two ids tell plain chart themes from JS chart
	 * themes.
	 */
	int ID_INVALID_TYPE = 0;
	int ID_CHART_THEME_TYPE = 1;
	int ID_CHART_JS_THEME_TYPE = 2;
	
	String EXTENDED_HAS_ONLY_IV_ONCLICK_INVOKE_SCRIPT = "has.only.iv.onlick.invoke.script"; //$NON-NLS-1$

}
