/*
 * Holds a drill path's name and its ordered column names. The given list is kept and returned as
 * is, not copied.
 */
package com.obvivio.birt.data.linkeddatamodel.api.server;

import java.util.List;

public class DrillPathDefinition implements IDrillPathDefinition
{
	private String name;
	private List<String> columns;

	public DrillPathDefinition( String name, List<String> columns )
	{
		this.name = name;
		this.columns = columns;
	}

	public String getName( )
	{
		return this.name;
	}

	public List<String> getColumns( )
	{
		return this.columns;
	}
}
