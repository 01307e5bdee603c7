/*
 * Represents a level member that stores dictionary-encoded key and attribute codes together with
 * the column metadata needed to decode them. Values are decoded on first request through each
 * column's dataset dictionary and then cached. getKeyCode goes the other way and encodes values to
 * codes. equals compares key codes only, so two members with the same keys are equal even if their
 * attributes differ.
 */
package com.obvivio.birt.data.linkeddatamodel.service.cube;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.olap.data.impl.dimension.Member;

public class VirtualMember extends Member
{

	/**
	 * Aligned by index with keyDecoder: code i is decoded with decoder i.
	 */
	private int[] keyCodes;
	private int[] attrCodes;
	private IColumnMeta[] keyDecoder;
	private IColumnMeta[] attrDecoder;
	private Object[] keyValues;
	private Object[] attrValues; 

	public VirtualMember( int[] keysCodes, int[] attributesCode,
			IColumnMeta[] keyDecoder, IColumnMeta[] attrDecoder )
	{
		this.keyCodes = keysCodes;
		this.attrCodes = attributesCode;
		this.keyDecoder = keyDecoder;
		this.attrDecoder = attrDecoder;
	}

	public int[] getKeysCode( )
	{
		return keyCodes;
	}

	public int[] getAttributesCode( )
	{
		return attrCodes;
	}

	/**
	 * Returns the key values decoded from the key codes
	 */
	public Object[] getKeyValues( )
	{
		// Cached after the first successful decode. If decoding throws, the exception is
		// swallowed, null is returned, and the next call tries again.
		if( keyValues != null )
			return keyValues;
		try
		{
			keyValues = decodeValues( keyCodes, keyDecoder );
		} catch ( DataException e )
		{
		}
		return keyValues;
	}

	private Object[] decodeValues( int[] codes, IColumnMeta[] decoders ) throws DataException 
	{
		try
		{
			Object[] values = new Object[codes.length];
			for( int i=0; i<codes.length; i++ )
			{
				// Looks up the value for the code in the dictionary, at the column position given
				// by the decoder.
				values[i] = decoders[i].getDataSet( )
						.getDictionary( )
						.getColumnValue( decoders[i].getPosition( ),
								codes[i] );
			}
			return values;
		}
		catch( LinkedDataModelException ex )
		{
			throw DataException.wrap( ex );
		}
		
	}

	/**
	 * Returns the code for specified value
	 */
	public int getKeyCode( Object value, int position ) throws DataException
	{
		try {
			return keyDecoder[position].getDataSet( )
					.getDictionary( )
					.getColumnEcode( keyDecoder[position].getPosition( ),
							(Comparable) value );
		} catch (LinkedDataModelException e) {
			throw DataException.wrap(e);
		}
	}
	
	/**
	 * Value i is encoded with key decoder i, so the array must not be longer than the key
	 * decoders.
	 */
	public int[] getKeysCode( Object[] value ) throws DataException
	{
		int[] keys = new int[value.length];
		for( int i=0; i<keys.length; i++ )
		{
			keys[i] = getKeyCode( value[i], i );
		}
		return keys;
	}
	
	
	
	public Object[] getAttributes( )
	{
		if( attrValues != null )
			return attrValues;
		
		try {
			attrValues = decodeValues( attrCodes, attrDecoder );
		} catch (DataException e) {
		}
		return attrValues;
	}
	
	public IColumnMeta[] getKeyDecoders( )
	{
		return this.keyDecoder;
	}
	
	public IColumnMeta[] getAttributeDecoders( )
	{
		return this.attrDecoder;
	}
	
	/**
	 * The argument must be a VirtualMember whose keyCodes are at least as long as these; codes are
	 * compared position by position.
	 */
	public boolean equals( Object o )
	{
		VirtualMember other = (VirtualMember) o;
		for( int i = 0; i<keyCodes.length; i++ )
		{
			if( keyCodes[i] != other.keyCodes[i] )
				return false;
		}
		return true;
	}
}
