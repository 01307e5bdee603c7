package com.obvivio.birt.data.linkeddatamodel.api.query;

/**
 * Groups are sorted ascending on their column unless set otherwise.
 */
public class GroupDefinition implements IGroupDefinition
{
	private IColumnMeta column;
	private boolean asc = true;

	public GroupDefinition( IColumnMeta column )
	{
		this.column = column;
	}

	public IColumnMeta getColumn( )
	{
		return this.column;
	}

	public void setSortDirection( boolean asc )
	{
		this.asc = asc;
	}

	public boolean isAsc( )
	{
		return this.asc;
	}
}
