package com.obvivio.birt.data.linkeddatamodel.api.query;

import java.util.List;

/**
 * An edge given by its level columns, outer to inner.
 */
public class EdgeDefinition implements IEdgeDefinition
{
	private List<IColumnMeta> groupColumns;

	public EdgeDefinition( List<IColumnMeta> groupColumns )
	{
		// The list is kept as given, so later changes to it change the edge.
		this.groupColumns = groupColumns;
	}

	public List<IColumnMeta> getGroupColumns( )
	{
		return this.groupColumns;
	}
}
