/*
 * Adapts an EmptySelection so that no member is ever selected.
 */
package com.obvivio.birt.data.linkeddatamodel.service.cube.filter.selection;

import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

import org.eclipse.birt.data.engine.olap.data.impl.EmptySelection;

public class VirtualEmptySelection extends VirtualSelection
{
	public VirtualEmptySelection( EmptySelection selection )
	{
		this.delegateSelection = selection;
	}

	/**
	 * Has nothing to encode and leaves decoder null, so this empty call repeats on each check.
	 */
	@Override
	protected void initialize( IColumnMeta[] decoders )
	{
	}

	@Override
	protected boolean selected( int[] key )
	{
		return false;
	}
}
