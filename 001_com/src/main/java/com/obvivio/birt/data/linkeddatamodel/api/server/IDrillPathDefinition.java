package com.obvivio.birt.data.linkeddatamodel.api.server;

import java.util.List;

/**
 * A named path of column names to drill along.
 */
public interface IDrillPathDefinition
{
	String getName( );

	/**
	 * Column names, not definitions, kept in path order.
	 */
	List<String> getColumns( );
}
