package org.eclipse.birt.data.engine.impl;

import org.eclipse.birt.data.engine.api.ISortDefinition;

/**
 * Wrapper of a sort that can be pushed down.
 */
class PushdownSortWrapper implements IQueryContextVisitable
{

	/**
	 * The visitor finds the sort model by this key. An unknown sort is ignored.
	 */
	private ISortDefinition sortDefn;

	/**
	 * @param sort
	 */
	public PushdownSortWrapper( ISortDefinition sort )
	{
		this.sortDefn = sort;
	}

	/**
	 * @return the sort
	 */
	public ISortDefinition getSortDefinition( )
	{
		return this.sortDefn;
	}
}
