package org.eclipse.birt.data.engine.impl;

import org.eclipse.birt.data.engine.api.IFilterDefinition;
import org.eclipse.datatools.connectivity.oda.spec.result.FilterExpression;

/**
 * Wrapper of a filter that can be pushed down, with its ODA filter expression.
 */
class PushdownFilterWrapper implements IQueryContextVisitable
{

	private IFilterDefinition filter;

	/**
	 * Its qualified id and negate flag are copied into the matched filter model's ODA operator. It
	 * must be non-null whenever the filter is found.
	 */
	private FilterExpression odaFilter;
	
	/**
	 * @param filter
	 * @param odaFilter
	 */
	public PushdownFilterWrapper( IFilterDefinition filter, FilterExpression odaFilter )
	{
		this.filter = filter;
		this.odaFilter = odaFilter;
	}

	/**
	 * @return the filter
	 */
	public IFilterDefinition getFilterDefinition( )
	{
		return this.filter;
	}

	/**
	 * @return the odaFilter
	 */
	public FilterExpression getFilterExpression( )
	{
		return this.odaFilter;
	}
}
