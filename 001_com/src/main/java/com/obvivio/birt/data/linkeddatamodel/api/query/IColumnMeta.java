package com.obvivio.birt.data.linkeddatamodel.api.query;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;

/**
 * A column of a query over a linked data model: a data set column, a date part of one, a column
 * read through a joined data set, or a formula.
 */
public interface IColumnMeta
{
	/**
	 * The names of the date parts are the attribute names scripts use, e.g. "Date1/MONTH".
	 */
	enum ColumnDecorator
	{
		NONE, FORMULA, JOINED, YEAR, QUARTER, MONTH, DAYOFMONTH, DAYOFWEEK, DAYOFYEAR, WEEKOFMONTH, WEEKOFYEAR, HOUR, MINUTE, SECOND
	}

	String getName( ) throws LinkedDataModelException;

	/**
	 * A BIRT data type; -1 means the values are not converted.
	 */
	int getDataType( ) throws LinkedDataModelException;

	/**
	 * The column's index in its data set.
	 */
	int getPosition( ) throws LinkedDataModelException;

	/**
	 * Null for a formula column.
	 */
	IDataSet getDataSet( ) throws LinkedDataModelException;

	ColumnDecorator getDecorateType( ) throws LinkedDataModelException;
}
