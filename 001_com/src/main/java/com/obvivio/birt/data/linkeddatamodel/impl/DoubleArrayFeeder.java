package com.obvivio.birt.data.linkeddatamodel.impl;

import java.util.Arrays;

/**
 * Collects doubles into an array of exactly the added length.
 */
public class DoubleArrayFeeder
{
	private double[] values = new double[16];
	private int size;

	public void add( double value )
	{
		// Doubles when full; get copies out exactly size values.
		if ( size == values.length )
			values = Arrays.copyOf( values, values.length * 2 );
		values[size++] = value;
	}

	public double[] get( )
	{
		return Arrays.copyOf( values, size );
	}
}
