package com.obvivio.birt.data.impl.service.navigate.cube;

/**
 * Name and data type of one column of a flattened cube table.
 */
class ColumnMeta
{
	/**
	 * Both fields are set once in the constructor, and this class never changes them.
	 */
	private String name;
	private int type;

	ColumnMeta( String name, int type )
	{
		this.name = name;
		this.type = type;
	}

	public String getName( )
	{
		return name;
	}

	public int getType( )
	{
		return type;
	}
}
