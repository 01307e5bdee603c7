package com.obvivio.birt.data.linkeddatamodel.api.query;

/**
 * Where a sub-query is attached: 0 for the whole result, i for the i-th group, the number of
 * groups + 1 for each detail row.
 */
public class GroupLocator
{
	private int groupLevel;

	/**
	 * With two groups: 0 is the whole result, 1 and 2 are the groups, and 3 is each detail row.
	 */
	public GroupLocator( int groupLevel )
	{
		this.groupLevel = groupLevel;
	}

	public int getGroupLevel( )
	{
		return this.groupLevel;
	}
}
