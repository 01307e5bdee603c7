/*
 * Adapts a MultiKeySelection to coded keys. On first use each key tuple becomes an array of
 * dictionary codes, and a member is selected when its code tuple matches any of them.
 */
package com.obvivio.birt.data.linkeddatamodel.service.cube.filter.selection;

import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.olap.data.impl.MultiKeySelection;

public class VirtualMultiKeySelection extends VirtualSelection
{
	/**
	 * keys codes
	 */
	private int[][] keyCodes;

	public VirtualMultiKeySelection( MultiKeySelection selection )
	{
		this.delegateSelection = selection;
	}

	@Override
	protected void initialize( IColumnMeta[] decoder ) throws DataException
	{
		this.decoder = decoder;

		Object[][] values = ( (MultiKeySelection) delegateSelection ).getKeyValues( );
		keyCodes = new int[values.length][];
		for ( int i = 0; i < keyCodes.length; i++ )
		{
			keyCodes[i] = new int[values[i].length];
			// Only the first decoder.length values of each tuple are encoded, each with the
			// decoder at the same index.
			for ( int k = 0; k < this.decoder.length; k++ )
			{
				keyCodes[i][k] = getCode( k, values[i][k] );
			}
		}
	}

	@Override
	protected boolean selected( int[] key )
	{
		// Scans all tuples in turn, and compare returns 0 only when every column of the stored
		// tuple equals the member's.
		for ( int i = 0; i < keyCodes.length; i++ )
		{
			if ( compare( keyCodes[i], key ) == 0 )
			{
				return true;
			}
		}
		return false;
	}
}
