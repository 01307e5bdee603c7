/*
 * Adapts a RangeSelection to coded keys. The min and max tuples are encoded once, and a member
 * passes when its codes lie between them in column-by-column order.
 */
package com.obvivio.birt.data.linkeddatamodel.service.cube.filter.selection;

import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.olap.data.impl.RangeSelection;

public class VirtualRangeSelection extends VirtualSelection
{

	private int[] maxKeyCodes;

	private int[] minKeyCodes;

	public VirtualRangeSelection( RangeSelection selection )
	{
		this.delegateSelection = selection;
	}

	@Override
	protected void initialize( IColumnMeta[] decoder ) throws DataException
	{
		this.decoder = decoder;
		// A null bound leaves its code array null, and selected then sets no limit on that side.
		maxKeyCodes = delegateSelection.getMax( ) == null ? null : new int[this.decoder.length];
		minKeyCodes = delegateSelection.getMin( ) == null ? null : new int[this.decoder.length];

		for ( int i = 0; i < this.decoder.length; i++ )
		{
			if ( maxKeyCodes != null )
				maxKeyCodes[i] = super.getCode( i, delegateSelection.getMax( )[i] );
			if ( minKeyCodes != null )
				minKeyCodes[i] = super.getCode( i, delegateSelection.getMin( )[i] );
		}
	}

	@Override
	protected boolean selected( int[] key )
	{

		// With min [3] not contained, key [3] compares to 0 and is rejected, while a contained min
		// lets it pass.
		if ( minKeyCodes != null )
		{
			if ( ( (RangeSelection) delegateSelection ).isContainsMinKey( ) )
			{
				if ( compare( key, minKeyCodes ) < 0 )
				{
					return false;
				}
			}
			else
			{

				if ( compare( key, minKeyCodes ) <= 0 )
				{
					return false;
				}
			}
		}

		// Runs the same test for the upper bound, and reaching the end means both sides allowed
		// the key.
		if ( maxKeyCodes != null )
		{
			if ( ( (RangeSelection) delegateSelection ).isContainsMaxKey( ) )
			{
				if ( compare( key, maxKeyCodes ) > 0 )
				{
					return false;
				}
			}
			else
			{
				if ( compare( key, maxKeyCodes ) >= 0 )
				{
					return false;
				}
			}
		}

		return true;
	}
}
