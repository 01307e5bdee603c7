package com.obvivio.birt.data.storage.column.util;

import java.util.Arrays;

/**
 * Binary search over a part of an array, high bound included. A miss gives
 * -(insertion point + 1).
 */
public class BinarySearchUtil
{

	public static int binarySearch( int[] a, int low, int high, int key )
	{
		// Arrays.binarySearch excludes its upper bound, hence high + 1. The range must be sorted
		// ascending.
		return Arrays.binarySearch( a, low, high + 1, key );
	}

	public static int binarySearch( Object[] a, int low, int high, Object key )
	{
		return Arrays.binarySearch( a, low, high + 1, key );
	}
}
