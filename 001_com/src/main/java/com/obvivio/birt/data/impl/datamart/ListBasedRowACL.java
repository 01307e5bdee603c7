package com.obvivio.birt.data.impl.datamart;

import java.util.List;

/**
 * The wrapper of list containing ACL id list for each row.
 */

public class ListBasedRowACL implements IRowACL
{

	private List<List<Integer>> rowACLs;

	/**
	 * The list is kept as given; position i holds the ACL ids of row i. After close, get and size
	 * fail.
	 */
	public ListBasedRowACL( List<List<Integer>> rowACLs )
	{
		this.rowACLs = rowACLs;
	}

	public List<Integer> get( int index )
	{
		return rowACLs.get( index );
	}

	public int size( )
	{
		return rowACLs.size( );
	}

	public void close( )
	{
		rowACLs = null;
	}
}
