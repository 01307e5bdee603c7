package com.obvivio.birt.data.linkeddatamodel.api;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

import java.util.List;

/**
 * A derived column: the executor hands a value getter for each referred column, then evaluates
 * the formula once per row.
 */
public interface IFormula
{
	/**
	 * Called once per row, after a value getter has been handed for each referred column.
	 */
	Object evaluate( ) throws LinkedDataModelException;

	void setValueGetter( IColumnMeta meta, IValueGetter getter ) throws LinkedDataModelException;

	List<IColumnMeta> getReferredColumn( ) throws LinkedDataModelException;
}
