package org.eclipse.birt.data.engine.impl;

import org.eclipse.birt.data.engine.api.IGroupDefinition;

/**
 * Wrapper of a group whose sort key can be pushed down.
 */
class PushdownGroupWrapper implements IQueryContextVisitable
{

	/**
	 * A match marks only this group's sort key as pushed down, not the whole group.
	 */
	private IGroupDefinition groupDefn;

	/**
	 * @param groupDefn
	 */
	public PushdownGroupWrapper( IGroupDefinition groupDefn )
	{
		this.groupDefn = groupDefn;
	}

	/**
	 * @return the groupDefn
	 */
	public IGroupDefinition getGroupDefinition( )
	{
		return this.groupDefn;
	}
}
