/*
 * Supplies a calculator for a derived data set design, plus extension metadata.
 */
package com.obvivio.birt.data.api.dataset;

public abstract class DerivedDataSetCalculatorFactory {
	public abstract DerivedDataSetCalculator getCalculator(
			DerivedDataSetDesign dataSetDesign );

	public abstract DerivedDataSetMetaData getMetaData( );
}
