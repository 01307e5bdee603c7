/*
 * A node of the query-plan model tree that reports its direct children.
 */
package com.obvivio.birt.data.api.queryplan.model;

public interface IModelNode
{
	public IModelNode[] getChildren( );
}
