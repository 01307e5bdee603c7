package com.obvivio.birt.data.linkeddatamodel.api;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

/**
 * Rows of joined data sets; column i gives field i of the row.
 */
public interface IFlatDataSetIterator
{
	boolean next( ) throws LinkedDataModelException;

	/**
	 * Column i gives field i of the row that the last successful next moved to.
	 */
	IColumn[] getColumns( ) throws LinkedDataModelException;
}
