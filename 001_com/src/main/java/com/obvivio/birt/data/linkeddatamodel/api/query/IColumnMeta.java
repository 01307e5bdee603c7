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
	 * AGGREGATION is the value of the query's aggregation of the column's name at the row; OUTER
	 * the value of a column of the outer query at its current row.
	 */
	enum ColumnDecorator
	{
		/**
		 * Every constant from YEAR on is a date part, which ColumnMeta types as an int.
		 */
		NONE, FORMULA, JOINED, AGGREGATION, OUTER, YEAR, QUARTER, MONTH, DAYOFMONTH, DAYOFWEEK, DAYOFYEAR, WEEKOFMONTH, WEEKOFYEAR, HOUR, MINUTE, SECOND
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
	 * Null for a formula, aggregation or outer column.
	 */
	IDataSet getDataSet( ) throws LinkedDataModelException;

	/**
	 * Decides whether getDataType uses the column's own type, its joined column's type, or int.
	 */
	ColumnDecorator getDecorateType( ) throws LinkedDataModelException;
}
