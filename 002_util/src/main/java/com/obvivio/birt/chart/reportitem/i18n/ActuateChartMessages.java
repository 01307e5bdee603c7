package com.obvivio.birt.chart.reportitem.i18n;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import com.ibm.icu.util.ULocale;

/**
 * Localised captions and titles of the chart helpers, read from the messages bundle beside this
 * class. A null locale means the default one.
 */
public class ActuateChartMessages
{

	private static final String BUNDLE_NAME = "com.obvivio.birt.chart.reportitem.i18n.messages"; //$NON-NLS-1$

	public static final String DrillUp = "ActuateChart.Action.DrillUp"; //$NON-NLS-1$

	public static final String DrillDown = "ActuateChart.Action.DrillDown"; //$NON-NLS-1$

	/**
	 * Unknown keys fail as ResourceBundle.getString does, with MissingResourceException.
	 */
	public static String getString( ULocale locale, String key, Object... args )
	{
		ULocale lc = locale == null ? ULocale.getDefault( ) : locale;
		String message = ResourceBundle.getBundle( BUNDLE_NAME, lc.toLocale( ) )
				.getString( key );
		// Without arguments, the message is returned as is, so quotes and braces in it are not
		// processed by MessageFormat.
		return args.length == 0 ? message
				: new MessageFormat( message, lc.toLocale( ) ).format( args );
	}
}
