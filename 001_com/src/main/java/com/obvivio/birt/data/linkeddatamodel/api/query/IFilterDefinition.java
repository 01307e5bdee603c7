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
		TRUE
	}

	IColumnMeta getColumn( );

	FilterFunction getFunction( );

	Object[] getArguments( );
}
