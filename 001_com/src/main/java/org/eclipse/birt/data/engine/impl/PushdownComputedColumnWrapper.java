package org.eclipse.birt.data.engine.impl;

import org.eclipse.birt.data.engine.api.IComputedColumn;

/**
 * Wrapper of a computed column that can be pushed down.
 */
class PushdownComputedColumnWrapper implements IQueryContextVisitable
{

	/**
	 * This is matched only if a visited data set wrapper put it in the visitor's element map.
	 * Otherwise the visit does nothing.
	 */
	private IComputedColumn computedColumn;

	/**
	 * @param computedColumn
	 */
	public PushdownComputedColumnWrapper( IComputedColumn computedColumn )
	{
		this.computedColumn = computedColumn;
	}

	/**
	 * @return the computedColumn
	 */
	public IComputedColumn getComputedColumnDefinition( )
	{
		return this.computedColumn;
	}
}
