/*
 * Names one use of a data set in a model and holds that use's alias columns.
 */
package com.obvivio.birt.data.linkeddatamodel.api.server;

import java.util.ArrayList;
import java.util.List;

public class AliasDataSetDefinition implements IAliasDataSetDefinition
{
	private String name;
	private IDataSetDefinition original;
	/**
	 * Starts empty. It is only filled through the list that getColumns returns, since nothing here
	 * adds columns.
	 */
	private List<IAliasColumnDefinition> columns = new ArrayList<IAliasColumnDefinition>( );

	public AliasDataSetDefinition( String name, IDataSetDefinition original )
	{
		this.name = name;
		this.original = original;
	}

	public String getName( )
	{
		return this.name;
	}

	public IDataSetDefinition getOriginal( )
	{
		return this.original;
	}

	public List<IAliasColumnDefinition> getColumns( )
	{
		return this.columns;
	}
}
