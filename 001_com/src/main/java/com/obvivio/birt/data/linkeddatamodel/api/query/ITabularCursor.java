package com.obvivio.birt.data.linkeddatamodel.api.query;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

/**
 * The rows of a tabular query, with their group levels, aggregations and sub-queries.
 */
public interface ITabularCursor extends ILinkedDataModelCursor
{
	/**
	 * The query's columns, in the order of the positions values are read by.
	 */
	IColumnMeta[] getColumnMeta( ) throws LinkedDataModelException;

	/**
	 * The position is the index into getColumnMeta.
	 */
	Object getValue( int position ) throws LinkedDataModelException;

	Object getAggregationValue( String aggrName ) throws LinkedDataModelException;

	/**
	 * Throws ExceedMaxNumberOfRows once the row limit is passed.
	 */
	boolean next( ) throws LinkedDataModelException;

	/**
	 * Goes back to before the first row, as after saving.
	 */
	void reset( ) throws LinkedDataModelException;

	void close( ) throws LinkedDataModelException;

	/**
	 * 0 is the whole result, the number of groups + 1 the detail rows.
	 */
	int getStartingGroupLevel( ) throws LinkedDataModelException;

	/**
	 * With two groups, levels run from 0 (the whole result) to 3 (the detail rows).
	 */
	int getEndingGroupLevel( ) throws LinkedDataModelException;

	/**
	 * The named sub-query, for the current group or row.
	 */
	ILinkedDataModelCursor getSubqueryCursor( String name ) throws LinkedDataModelException;
}
