/*
 * Pairs an alias data set with an original column, keeping both as given.
 */
package com.obvivio.birt.data.linkeddatamodel.api.server;

/**
 * Takes the name of its original column.
 */
public class AliasColumnDefinition implements IAliasColumnDefinition
{
	private IAliasDataSetDefinition dataSet;
	private IColumnDefinition original;

	public AliasColumnDefinition( IAliasDataSetDefinition dataSet, IColumnDefinition original )
	{
		this.dataSet = dataSet;
		this.original = original;
	}

	public String getName( )
	{
		// Reads the original's name on every call, so a null original fails here rather than at
		// construction.
		return this.original.getName( );
	}

	public IAliasDataSetDefinition getDataSet( )
	{
		return this.dataSet;
	}

	public IColumnDefinition getOriginal( )
	{
		return this.original;
	}
}
