/*
 * Exposes a chart's general settings, such as zoom, radii, theme and scrolling, as typed
 * properties over a model of type C. Its nested ChartGeneralProperty is a do-nothing default: get
 * returns null, set and unset do nothing, isSet and canAuto return true, and isSupported returns
 * false.
 */
package com.obvivio.birt.chart.reportitem.util;

import org.eclipse.birt.chart.model.IChartObject;

public interface IChartGeneralHelper<C extends IChartObject> {

	C getModel();

	void bindModel();

	ChartGeneralProperty<Boolean> pJSType();

	ChartGeneralProperty<Boolean> pUseAnimation();
	
	ChartGeneralProperty<Boolean> pGlassStyle();
	
	ChartGeneralProperty<Boolean> pXZoom();
	
	ChartGeneralProperty<Boolean> pYZoom();

	ChartGeneralProperty<Integer> pOutterRadius();
	
	ChartGeneralProperty<Integer> pInnerRadius();

	ChartGeneralProperty<String> pThemeName();
	
	ChartGeneralProperty<Boolean> pInnerRadiusPercent();
	
	ChartGeneralProperty<Boolean> pRangeSelector();
	
	ChartGeneralProperty<Boolean> pNavigator();
	
	ChartGeneralProperty<Boolean> pScroll();
	
	class ChartGeneralProperty<T> {

		public T get() {
			return null;
		}

		public void set(T value) {
		}

		public boolean isSet() {
			return true;
		}

		public void unset() {
		}

		public boolean isSupported() {
			return false;
		}

		public boolean canAuto() {
			return true;
		}
	}

}
