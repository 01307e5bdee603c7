/*
 * Pairs a value with its buffered index and its byte form. Values are ordered by comparing those
 * bytes with ByteUtil.compare, so the order follows the byte encoding, not the value's own
 * compareTo. A null value keeps null bytes.
 */
package com.obvivio.birt.data.storage.column.impl;

import com.obvivio.birt.data.storage.column.block.impl.IValueBytes;
import com.obvivio.birt.data.storage.column.util.ByteUtil;

import org.eclipse.birt.data.engine.core.DataException;

public class BufferedValue implements Comparable<BufferedValue>, IValueBytes
{
	private Object value;
	private int position;
	private byte[] byteValue;

	public BufferedValue( Object object, int bufferedIndex )
			throws DataException
	{
		this.value = object;
		this.position = bufferedIndex;
		this.byteValue = object == null ? null : ByteUtil.getBytes( object );
	}

	public int compareTo( BufferedValue o )
	{
		assert o != null;
		return ByteUtil.compare( byteValue, o.byteValue );
	}

	public Object getValue( )
	{
		return value;
	}

	public byte[] getBytes( )
	{
		return byteValue;
	}

	public int getPosition( )
	{
		return this.position;
	}
}
