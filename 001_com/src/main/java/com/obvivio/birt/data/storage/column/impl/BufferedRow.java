/*
 * Holds one buffered row split into two arrays: int codes for dictionary-coded columns and objects
 * for the rest. BufferedRowMetadata gives each column a signed position. A positive p maps to
 * codeValues[p-1], a negative p to rawValues[-p-1], and zero is rejected. For example, position 3
 * reads codeValues[2] and position -2 reads rawValues[1].
 */
package com.obvivio.birt.data.storage.column.impl;

import org.eclipse.birt.data.engine.executor.cache.SizeOfUtil;

public class BufferedRow
{

	/**
	 * Counts three pointer fields plus the headers of one int array and one object array.
	 */
	public static int SIZE_OVERHEAD =( SizeOfUtil.POINTER_SIZE * 3 )
			+ SizeOfUtil.PRIMITIVE_ARRAY_OVERHEAD
			+ SizeOfUtil.OBJECT_ARRAY_OVERHEAD;
	private int[] codeValues;
	private Object[] rawValues;
	private BufferedRowMetadata rowMetadata;

	public BufferedRow( BufferedRowMetadata metadata )
	{
		this.rowMetadata = metadata;
		codeValues = new int[metadata.getCodeColumnCount()];
		rawValues = new Object[metadata.getRawColumnCount()];
	}
	
	public Object getValue( int columnIndex )
	{
		int idx = this.rowMetadata.getBufferPosition(columnIndex);
		if( idx > 0 )
		{
			idx -- ; 
			// The code comes back boxed as an Integer.
			return this.codeValues[idx];
		}
		else if( idx < 0 )
		{
			idx = -idx - 1;
			return this.rawValues[idx];
		}
		else
		{
			throw new IllegalStateException("Invalid buffer position.");
		}
	}
	
	public Object getCodeValue( int columnIndex )
	{
		int idx = this.rowMetadata.getBufferPosition(columnIndex);
		if( idx > 0 )
		{
			idx -- ; 
			return this.codeValues[idx];
		}
		// A raw column has no code, so asking for one throws.
		throw new IllegalStateException("Cannot get code value at buffer position: " +  columnIndex);
	}

	public int[] getCodeValues( )
	{
		// Returns the internal array itself, so writes through it change the row.
		return this.codeValues;
	}
	
	public Object getRawValue( int columnIndex )
	{
		int idx = this.rowMetadata.getBufferPosition(columnIndex);
		if( idx < 0 )
		{
			idx = -idx - 1;
			return this.rawValues[idx];
		}
		throw new IllegalStateException("Cannot get raw value at buffer position: " +  columnIndex);
	}

	
	public void setValue(int columnIndex, Object value )
	{
		int idx = this.rowMetadata.getBufferPosition(columnIndex);
		if( idx > 0 )
		{
			idx -- ; 
			// A code column needs a non-null Integer here; anything else fails on the cast or on
			// unboxing.
			this.codeValues[idx] = (Integer) value;
		}
		else if( idx < 0 )
		{
			idx = -idx - 1;
			this.rawValues[idx] = value;
		}
		else
		{
			throw new IllegalStateException("Invalid buffer position.");
		}
		
	}
	
	public void setCodeValue( int columnIndex, int code )
	{
		int idx = this.rowMetadata.getBufferPosition( columnIndex );
		if ( idx > 0 )
		{
			idx--;
			codeValues[idx] = code;
			return;
		}
		throw new IllegalStateException("Cannot set code value: " + code);
	}

	
	public void setRawValue( int columnIndex, Object value )
	{
		int idx = this.rowMetadata.getBufferPosition( columnIndex );
		if( idx < 0 )
		{
			idx = -idx - 1;
			this.rawValues[idx] = value;
			return;
		}
		
		throw new IllegalStateException("Cannot set raw value: " + value);
	}

}
