package com.obvivio.birt.data.linkeddatamodel.api.query;

/**
 * A sort of a tabular query's rows on a column.
 */
public interface ISortDefinition
{
	IColumnMeta getColumn( );

	/**
	 * True for ascending order on the column.
	 */
	boolean isAsc( );
}
