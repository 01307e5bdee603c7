/*
 * Adapts a OneKeySelection: its single key tuple is encoded once into dictionary codes, and a
 * member matches only when its code tuple is identical.
 */
package com.obvivio.birt.data.linkeddatamodel.service.cube.filter.selection;

import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

import java.util.Arrays;

import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.olap.data.impl.OneKeySelection;

/**
 * The single key selection, extends {@code VirtualSelection}.
 */
public class VirtualOneKeySelection extends VirtualSelection
{
	private int[] keyCodes;

	public VirtualOneKeySelection( OneKeySelection selection )
	{
		this.delegateSelection = selection;
	}

	@Override
	protected boolean selected( int[] key )
	{
		// Arrays.equals also needs equal lengths, so a key with more or fewer columns never
		// matches.
		return Arrays.equals( key, keyCodes );
	}

	@Override
	protected void initialize( IColumnMeta[] decoder ) throws DataException
	{
		this.decoder = decoder;
		Object[] keyValues = ( (OneKeySelection) delegateSelection ).getKeyValue( );

		keyCodes = new int[keyValues.length];

		for ( int i = 0; i < keyValues.length; i++ )
		{
			keyCodes[i] = super.getCode( i, keyValues[i] );
		}

	}

}
