package org.eclipse.birt.data.engine.impl;

import org.eclipse.birt.data.engine.api.IBinding;

/**
 * Wrapper of a binding that can be pushed down.
 */
class PushdownBindingWrapper implements IQueryContextVisitable
{

	/**
	 * The visitor looks this binding up in its element map. A binding not found there is ignored.
	 */
	private IBinding binding;

	/**
	 * @param binding
	 */
	public PushdownBindingWrapper( IBinding binding )
	{
		this.binding = binding;
	}

	/**
	 * @return the binding
	 */
	public IBinding getBindingDefinition( )
	{
		return this.binding;
	}
}
