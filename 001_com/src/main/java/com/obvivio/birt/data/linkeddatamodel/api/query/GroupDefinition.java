package com.obvivio.birt.data.linkeddatamodel.api.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups are sorted ascending on their column unless set otherwise; their sorts, if any, order
 * them first.
 */
public class GroupDefinition implements IGroupDefinition
{
	private IColumnMeta column;
	/**
	 * Applies to the group column itself, after the group's sorts.
	 */
	private boolean asc = true;
	/**
	 * Live list: sorts are added through getSorts.
	 */
	private List<ISortDefinition> sorts = new ArrayList<ISortDefinition>( );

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

	public List<ISortDefinition> getSorts( )
	{
		return this.sorts;
	}
}
