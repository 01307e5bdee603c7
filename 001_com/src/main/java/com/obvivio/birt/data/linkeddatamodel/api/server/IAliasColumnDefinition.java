package com.obvivio.birt.data.linkeddatamodel.api.server;

/**
 * A column of an alias data set.
 */
public interface IAliasColumnDefinition
{
	String getName( );

	IAliasDataSetDefinition getDataSet( );

	/**
	 * The data set column that this alias column maps to.
	 */
	IColumnDefinition getOriginal( );
}
