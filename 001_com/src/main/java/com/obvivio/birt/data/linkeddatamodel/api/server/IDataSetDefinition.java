package com.obvivio.birt.data.linkeddatamodel.api.server;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

/**
 * A data set of a data mart that a linked data model is built on.
 */
public interface IDataSetDefinition
{
	/**
	 * Together with the column name, this forms the cache server's key for a loaded column.
	 */
	String getName( );

	/**
	 * The persisted form the definition is rebuilt from.
	 */
	String persist( ) throws LinkedDataModelException;
}
