package com.obvivio.birt.data.linkeddatamodel.api.server;

import java.util.List;

/**
 * A data set as it takes part in a linked data model, under its own name.
 */
public interface IAliasDataSetDefinition
{
	String getName( );

	/**
	 * The underlying data set. Its name can differ from the alias name in getName.
	 */
	IDataSetDefinition getOriginal( );

	/**
	 * The live list of the alias columns.
	 */
	List<IAliasColumnDefinition> getColumns( );
}
