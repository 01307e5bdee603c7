package com.obvivio.birt.data.linkeddatamodel.api.query;

/**
 * A condition on the rows of a query: a function of a column and its arguments.
 */
public interface IFilterDefinition
{
	enum FilterFunction
	{
		/**
		 * Keeps the rows of the column's data set whose row index is in the IntSet argument.
		 */
		IN_INDEX,
		/**
		 * Keeps the rows where the (boolean) column is true.
		 */
		TRUE,
		/**
		 * Keep the N (N percent) rows or groups with the largest (smallest) values of the column
		 * among those of their parent group; the argument is N.
		 */
		TOP_N, BOTTOM_N, TOP_PERCENT, BOTTOM_PERCENT
	}

	IColumnMeta getColumn( );

	FilterFunction getFunction( );

	Object[] getArguments( );

	/**
	 * -1 for a filter on the rows before they are grouped (after the aggregations, as 0, when its
	 * column reads one); otherwise it is applied after the aggregations and keeps or drops whole
	 * instances of the group of this level, tested at their first row (0: each row on its own).
	 * The aggregations are then computed again over the rows kept.
	 */
	int getGroupLevel( );
}
