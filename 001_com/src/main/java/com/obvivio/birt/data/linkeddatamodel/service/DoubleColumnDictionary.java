/*
 * Maps double values to their positions in a sorted array and back by binary search, so a column
 * can be stored as indices into this dictionary.
 */
package com.obvivio.birt.data.linkeddatamodel.service;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IColumnDictionary;

import java.util.Arrays;

public class DoubleColumnDictionary implements IColumnDictionary {

	/**
	 * Must be sorted ascending, because both getIndex and getAdjacent rely on Arrays.binarySearch.
	 */
	protected double[] values;
	private int dataType;
	private String name;

	public DoubleColumnDictionary(double[] values, String name, int dataType) {
		this.values = values;
		this.name = name;
		this.dataType = dataType;
	}

	public int getDataType() {
		return dataType;
	}

	public Object getValue(int valueIndex) {
		return values[valueIndex];
	}

	/**
	 * Null maps to Integer.MIN_VALUE, and a value not in the array maps to Integer.MAX_VALUE.
	 */
	public int getIndex(Object value) throws LinkedDataModelException {
		if (value == null)
			return Integer.MIN_VALUE;
		int result = Arrays.binarySearch(values, ((Double) value).doubleValue());
		if (result < 0) {
			return Integer.MAX_VALUE;
		} else
			return result;
	}

	public int getColumnSize() {
		return values.length;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * On an exact hit, returns that index twice. Otherwise returns the indices on either side of
	 * the insertion point. For example, with {1,3} and value 2, binarySearch gives -2, so the
	 * insertion point is 1 and the result is {0,1}. A value below every entry gives {-1,0}.
	 */
	public int[] getAdjacent(Object value) throws LinkedDataModelException {
		if (value == null)
			value = Double.MIN_VALUE;
		int result = Arrays.binarySearch(values, ((Double) value).doubleValue());
		if (result >= 0) {
			return new int[] { result, result };
		} else {
			result = -(result + 1);
			return new int[] { result - 1, result };
		}
	}
	
	public Object[] getData() throws LinkedDataModelException
	{
		throw new UnsupportedOperationException();
	}
	
	public long getSize() throws LinkedDataModelException
	{
		// Counts 8 bytes per stored double.
		return values.length * 8;
	}

}
