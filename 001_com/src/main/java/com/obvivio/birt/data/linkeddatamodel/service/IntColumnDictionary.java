/*
 * Uses each integer as its own index, with no stored array, and reserves Integer.MIN_VALUE to
 * stand for null in both directions. Column size is therefore reported as -1 and memory size as 0.
 */
package com.obvivio.birt.data.linkeddatamodel.service;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IColumnDictionary;

import org.eclipse.birt.core.data.DataType;

/**
 * The identity mapping from column value to column index
 */
public class IntColumnDictionary implements IColumnDictionary {

	private String name;

	public IntColumnDictionary(String name) {
		this.name = name;
	}

	/**
	 * For example, index 7 reads back as 7, and Integer.MIN_VALUE reads back as null.
	 */
	public Object getValue(int valueIndex) throws LinkedDataModelException {
		if (valueIndex == Integer.MIN_VALUE)
			return null;
		return valueIndex;
	}

	/**
	 * Any Number is accepted and reduced with intValue, so 2.7 maps to 2.
	 */
	public int getIndex(Object value) throws LinkedDataModelException {
		if (value == null) {
			return Integer.MIN_VALUE;
		} else
			return ((Number) value).intValue();
	}

	public int getDataType() throws LinkedDataModelException {
		return DataType.INTEGER_TYPE;
	}

	public int getColumnSize() throws LinkedDataModelException {
		return -1;
	}

	public String getName() throws LinkedDataModelException {
		return this.name;
	}

	/**
	 * Every value is its own index, so both bounds are always the same.
	 */
	public int[] getAdjacent(Object value) throws LinkedDataModelException {
		int intValue = value == null ? Integer.MIN_VALUE :((Integer)value).intValue();
		return new int[] {intValue, intValue};
	}
	
	public Object[] getData() throws LinkedDataModelException
	{
		throw new UnsupportedOperationException();
	}
	
	public long getSize() throws LinkedDataModelException
	{
		return 0;
	}

}
