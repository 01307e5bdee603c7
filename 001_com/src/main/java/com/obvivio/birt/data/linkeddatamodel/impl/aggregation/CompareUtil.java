/*
 * Gives the one ordering that Sorter and TabularCursor use to sort, group, rank and join-sort
 * values: nulls come first, and other values use their own compareTo.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.aggregation;

import java.util.Comparator;

/**
 * Orders values with null first; values of different types throw ClassCastException.
 */
public class CompareUtil
{
	private static final Comparator<Object> COMPARATOR = new Comparator<Object>( ) {

		public int compare( Object a, Object b )
		{
			return compareObject( a, b );
		}
	};

	public static Comparator<Object> getComparator( )
	{
		return COMPARATOR;
	}

	@SuppressWarnings("unchecked")
	public static int compareObject( Object a, Object b )
	{
		// Two nulls are equal (0), and a lone null is less, so compareObject(null, 5) gives -1 and
		// compareObject(5, null) gives 1.
		if ( a == null || b == null )
			return a == b ? 0 : ( a == null ? -1 : 1 );
		return ( (Comparable<Object>) a ).compareTo( b );
	}
}
