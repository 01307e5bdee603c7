/*
 * Holds one sort key of a query: the column to order by, and whether the order is ascending rather
 * than descending.
 */
package com.obvivio.birt.data.linkeddatamodel.api.query;

public class SortDefinition implements ISortDefinition
{
	private IColumnMeta column;
	private boolean asc;

	public SortDefinition( IColumnMeta column, boolean asc )
	{
		this.column = column;
		this.asc = asc;
	}

	public IColumnMeta getColumn( )
	{
		return this.column;
	}

	public boolean isAsc( )
	{
		return this.asc;
	}
}
