package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.CompareUtil;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Sorts an index into values, so that values[index[0]], values[index[1]], ... ascend; the values
 * themselves stay where they are.
 */
public class Sorter
{
	public static void sort( final int[] values, int[] index )
	{
		// Each entry of index must be a valid position in values.
		sort( index, new Comparator<Integer>( ) {

			public int compare( Integer a, Integer b )
			{
				return Integer.compare( values[a], values[b] );
			}
		} );
	}

	public static void sort( final double[] values, int[] index )
	{
		sort( index, new Comparator<Integer>( ) {

			public int compare( Integer a, Integer b )
			{
				return Double.compare( values[a], values[b] );
			}
		} );
	}

	/**
	 * In the order of CompareUtil, which the dictionaries search with.
	 */
	public static void sort( final Object[] values, int[] index )
	{
		// Nulls come first. Values of different types throw ClassCastException.
		sort( index, new Comparator<Integer>( ) {

			public int compare( Integer a, Integer b )
			{
				return CompareUtil.compareObject( values[a], values[b] );
			}
		} );
	}

	/**
	 * The index is boxed because Arrays.sort takes a Comparator only for objects. That sort is
	 * stable, so entries with equal values keep their index order.
	 */
	private static void sort( int[] index, Comparator<Integer> comparator )
	{
		Integer[] boxed = new Integer[index.length];
		for ( int i = 0; i < index.length; i++ )
			boxed[i] = index[i];
		Arrays.sort( boxed, comparator );
		for ( int i = 0; i < index.length; i++ )
			index[i] = boxed[i];
	}
}
