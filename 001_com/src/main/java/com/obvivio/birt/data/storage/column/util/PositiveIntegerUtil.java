package com.obvivio.birt.data.storage.column.util;

/**
 * Encodes non-negative ints in the fewest big-endian bytes.
 */
public class PositiveIntegerUtil
{

	/**
	 * Bytes needed for the value: 1 up to 0xFF, 2 up to 0xFFFF, 3 up to 0xFFFFFF, else 4.
	 */
	public static short getEncodeLength( int v )
	{
		if ( v >= 0 && v <= 0xFF )
			return 1;
		if ( v >= 0 && v <= 0xFFFF )
			return 2;
		if ( v >= 0 && v <= 0xFFFFFF )
			return 3;
		// Negative values always take all 4 bytes, because their sign bit is set.
		return 4;
	}

	/**
	 * The low width bytes of v, big-endian.
	 */
	public static byte[] getBytes( int v, short width )
	{
		byte[] b = new byte[width];
		for ( int i = width - 1; i >= 0; i-- )
		{
			b[i] = (byte) v;
			// Bytes beyond width are dropped. For example, 300 (0x12C) with width 1 gives only
			// 0x2C.
			v >>>= 8;
		}
		return b;
	}

	/**
	 * Reads the bytes as an unsigned big-endian value.
	 */
	public static int getInt( byte[] b )
	{
		int v = 0;
		for ( int i = 0; i < b.length; i++ )
			v = ( v << 8 ) | ( b[i] & 0xFF );
		return v;
	}
}
