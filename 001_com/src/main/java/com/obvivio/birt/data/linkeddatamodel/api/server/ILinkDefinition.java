package com.obvivio.birt.data.linkeddatamodel.api.server;

/**
 * An equi-join between two alias columns.
 */
public interface ILinkDefinition
{
	/**
	 * Each side is an alias column, so the join is between aliases rather than the underlying data
	 * sets.
	 */
	IAliasColumnDefinition getLeft( );

	IAliasColumnDefinition getRight( );
}
