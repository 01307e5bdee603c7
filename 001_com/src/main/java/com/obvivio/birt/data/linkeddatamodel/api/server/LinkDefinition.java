/*
 * Holds the two alias columns of a link in the order given. Nothing checks that they differ or
 * come from different data sets.
 */
package com.obvivio.birt.data.linkeddatamodel.api.server;

public class LinkDefinition implements ILinkDefinition
{
	private IAliasColumnDefinition left;
	private IAliasColumnDefinition right;

	public LinkDefinition( IAliasColumnDefinition left, IAliasColumnDefinition right )
	{
		this.left = left;
		this.right = right;
	}

	public IAliasColumnDefinition getLeft( )
	{
		return this.left;
	}

	public IAliasColumnDefinition getRight( )
	{
		return this.right;
	}
}
