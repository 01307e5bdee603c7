/*
 * Base for selections that test cube members by dictionary codes instead of raw values. Raw-value
 * calls go straight to the wrapped selection. isSelected(VirtualMember) encodes the selection's
 * keys from the first member's decoders, then compares code arrays.
 */
package com.obvivio.birt.data.linkeddatamodel.service.cube.filter.selection;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.service.cube.VirtualMember;

import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.olap.data.api.ISelection;

public abstract class VirtualSelection implements ISelection
{
	protected ISelection delegateSelection;
	
	protected IColumnMeta[] decoder;

	public boolean isSelected( Object[] key )
	{
		return delegateSelection.isSelected( key );
	}

	public Object[] getMax( )
	{
		return delegateSelection.getMax( );
	}

	public Object[] getMin( )
	{
		return delegateSelection.getMin( );
	}

	public boolean isSelected( VirtualMember member ) throws DataException
	{
		// The decoders come from the first member checked, and later members reuse the codes built
		// from them.
		if (decoder==null)
		{
			initialize( member.getKeyDecoders( ) );
		}

		return selected( member.getKeysCode( ) );
	}

	protected abstract boolean selected( int[] keyCodes );

	protected int getCode( int index, Object value ) throws DataException
	{
		try
		{
			// null values get the code -1
			if (value==null)
			{
				return -1;
			}
			
			return this.decoder[index].getDataSet( )
					.getDictionary( )
					.getColumnEcode( this.decoder[index].getPosition( ),
							(Comparable) value );
		}
		catch (LinkedDataModelException e)
		{
			throw DataException.wrap( e );
		}
	}

	/**
	 * Orders code tuples column by column by their difference, over the length of keys1: [2,5]
	 * against [2,7] gives -2, and equal tuples give 0.
	 */
	protected int compare( int[] keys1, int[] keys2 )
	{
		int result = 0;

		for ( int i = 0; i < keys1.length; i++ )
		{
			result = keys1[i] - keys2[i];
			if ( result != 0 )
			{
				break;
			}
		}

		return result;
	}

	protected abstract void initialize( IColumnMeta[] decoder ) throws DataException;
}
