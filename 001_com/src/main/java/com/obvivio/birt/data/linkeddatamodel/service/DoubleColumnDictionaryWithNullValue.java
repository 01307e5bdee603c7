/*
 * Keeps null inside the sorted array as the NULLVALUE entry, so null has a real index here, unlike
 * in the parent class.
 */
package com.obvivio.birt.data.linkeddatamodel.service;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IColumnDictionary;

import java.util.Arrays;

public class DoubleColumnDictionaryWithNullValue extends
		DoubleColumnDictionary implements IColumnDictionary {
	private static double NULLVALUE = Double.MIN_VALUE;

	public DoubleColumnDictionaryWithNullValue(double[] values, String name, int dataType) {
		super(values, name, dataType);
	}

	/**
	 * A stored NULLVALUE reads back as null, and any other value is boxed.
	 */
	public Object getValue(int valueIndex) {
		return values[valueIndex] == NULLVALUE ? null : Double
				.valueOf(values[valueIndex]);
	}

	/**
	 * Null is searched as NULLVALUE, so it finds its own slot instead of the parent's
	 * Integer.MIN_VALUE.
	 */
	public int getIndex(Object value) throws LinkedDataModelException {
		if (value == null) {
			value = NULLVALUE;
		}
		int result = Arrays.binarySearch(values, ((Double) value)
				.doubleValue());
		if (result < 0) {
			return Integer.MAX_VALUE;
		} else
			return result;
	}

}
