package com.obvivio.birt.data.linkeddatamodel.api;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

/**
 * The distinct values of a column; a value's code is its index.
 */
public interface IColumnDictionary
{
	/**
	 * The inverse of getIndex for values that are present.
	 */
	Object getValue( int valueIndex ) throws LinkedDataModelException;

	/**
	 * Integer.MAX_VALUE when the value is absent.
	 */
	int getIndex( Object value ) throws LinkedDataModelException;

	int getDataType( ) throws LinkedDataModelException;

	int getColumnSize( ) throws LinkedDataModelException;

	String getName( ) throws LinkedDataModelException;

	/**
	 * {i, i} on a hit, otherwise the codes just below and above the value.
	 */
	int[] getAdjacent( Object value ) throws LinkedDataModelException;

	Object[] getData( ) throws LinkedDataModelException;

	/**
	 * An estimate of the memory held, in bytes.
	 */
	long getSize( ) throws LinkedDataModelException;
}
