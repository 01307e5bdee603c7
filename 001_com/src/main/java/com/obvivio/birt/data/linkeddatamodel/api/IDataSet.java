package com.obvivio.birt.data.linkeddatamodel.api;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

/**
 * A data set of a linked data model, with the dictionary of its columns.
 */
public interface IDataSet
{
	String getName( ) throws LinkedDataModelException;

	/**
	 * The value dictionaries of this data set's columns, addressed by column position.
	 */
	IDataSetDataDictionary getDictionary( ) throws LinkedDataModelException;
}
