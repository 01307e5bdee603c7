package com.obvivio.birt.data.linkeddatamodel.impl;

import java.util.Arrays;

/**
 * Collects ints, expanding runs, into an array of exactly the added length.
 */
public class ArrayFeeder
{
	private int[] values = new int[16];
	private int size;

	public void add( int value, int count )
	{
		// Grows to at least double, or straight to size + count for a long run, e.g. 16 to 50 for
		// 10 + 40.
		if ( size + count > values.length )
			values = Arrays.copyOf( values, Math.max( values.length * 2, size + count ) );
		Arrays.fill( values, size, size + count, value );
		size += count;
	}

	public int[] get( )
	{
		return Arrays.copyOf( values, size );
	}
}
