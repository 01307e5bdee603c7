/*
 * Holds a data set's name and its persisted form, both as given. persist returns that string
 * unchanged and never throws.
 */
package com.obvivio.birt.data.linkeddatamodel.api.server;

public class DataSetDefinition implements IDataSetDefinition
{
	private String name;
	private String persisted;

	public DataSetDefinition( String name, String persisted )
	{
		this.name = name;
		this.persisted = persisted;
	}

	public String getName( )
	{
		return this.name;
	}

	public String persist( )
	{
		return this.persisted;
	}
}
