package com.obvivio.birt.data.linkeddatamodel.api;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

/**
 * A column of a flat data set iterator.
 */
public interface IColumn
{
	/**
	 * The value of this field in the row the iterator is currently on.
	 */
	Object getCurrentValue( ) throws LinkedDataModelException;
}
