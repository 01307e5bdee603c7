package org.eclipse.birt.data.engine.impl;

import java.util.List;

import org.eclipse.birt.data.engine.api.IGroupDefinition;

/**
 * Wrapper of a list of groups that can be pushed down.
 */
class PushdownGroupsWrapper implements IQueryContextVisitable
{
	/**
	 * The visitor's hash map is keyed by the query's group list. Lists match by content, so this
	 * must hold the same groups in the same order.
	 */
	private List<IGroupDefinition> groupDefn;
	
	/**
	 * @param groupDefn
	 */
	public PushdownGroupsWrapper( List<IGroupDefinition> groupDefn )
	{
		this.groupDefn = groupDefn;
	}

	/**
	 * @return the groupDefn
	 */
	public List<IGroupDefinition> getGroupDefinitions( )
	{
		return this.groupDefn;
	}
}
