/*
 * Holds three sorts. The first wraps a ResultSetCache in a SmartCache that sorts its full range by
 * the given key columns. The second sorts buffered rows in place by Integer key columns. The third
 * sorts an array of Comparable values in place with nulls first.
 */
package com.obvivio.birt.data.storage.column.util;

import com.obvivio.birt.data.storage.column.impl.BufferedRow;
import com.obvivio.birt.data.storage.column.impl.SortKeyOrder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.executor.cache.CacheRequest;
import org.eclipse.birt.data.engine.executor.cache.ResultSetCache;
import org.eclipse.birt.data.engine.executor.cache.SmartCache;
import org.eclipse.birt.data.engine.executor.cache.SortSpec;
import org.eclipse.birt.data.engine.expression.CompareHints;
import org.eclipse.birt.data.engine.impl.DataEngineSession;
import org.eclipse.birt.data.engine.odi.IResultClass;

public class DataSetSortUtil {
	
	public static ResultSetCache sort( ResultSetCache resultCache, IResultClass rsMeta, SortKeyOrder[] sortOrder,
			DataEngineSession session, long cacheSize ) throws DataException
	{
		// Sorts the caller's array in place; the natural order of SortKeyOrder fixes which key is
		// compared first.
		Arrays.sort(sortOrder);
		int[] sortKeyIndex = new int[sortOrder.length];
		String[] sortKeyColumn = new String[sortOrder.length];
		int[] sortAscending = new int[sortOrder.length];
		// Every key gets the same direction code 0.
		Arrays.fill(sortAscending, 0);
		// Entries stay null, so SortSpec receives no compare hints.
		CompareHints[] comparator = new CompareHints[sortOrder.length];
		for (int i = 0; i < sortOrder.length; i++)
		{
			sortKeyIndex[i] = sortOrder[i].getIndex( );
			sortKeyColumn[i] = rsMeta.getFieldName( sortOrder[i].getIndex( ) );
		}

		SortSpec sortSpec = new SortSpec( sortKeyIndex,
				sortKeyColumn,
				sortAscending,
				comparator );

		// The range starts at 0 and spans getCount rows, so the entire cache is sorted.
		return new SmartCache( new CacheRequest( -1,
				new ArrayList<Integer>( ), sortSpec, null, false, cacheSize ),
				resultCache,
				0,
				resultCache.getCount( ),
				rsMeta,
				session );
	}
	
	public static void sort( List<BufferedRow> resultRows, IResultClass rsMeta, SortKeyOrder[] sortOrders )
	{
		// Reorders the given list in place.
		Collections.sort( resultRows, getComparator( sortOrders ) );
	}

	private static Comparator<BufferedRow> getComparator( SortKeyOrder[] sortOrders )
	{
		return new Comparator<BufferedRow>( ) {
			
			public int compare( BufferedRow row1, BufferedRow row2 )
			{
				for( int i=0; i<sortOrders.length; i++)
				{
					int col = sortOrders[i].getIndex( );
					// Each key column must hold a non-null Integer; keys compare ascending, so 3
					// against 7 gives -4 and that row comes first.
					int result = ((Integer)row1.getValue( col )).intValue( ) - ((Integer)row2.getValue( col )).intValue( );
					if ( result != 0 )
					{
						return result;
					}
				}
				return 0;
			}
		};
	}

	public static void sort( Object[] values )
	{
		Arrays.sort( values, new Comparator( ){

			public int compare( Object o1, Object o2 )
			{
				if( o1 == o2 ){
					return 0;
				}
				if ( o1 == null && o2 != null )
				{
					return -1;
				}
				if ( o1 != null && o2 == null )
				{
					return 1;
				}
				// Non-null values must be mutually Comparable; otherwise the cast or compareTo
				// throws.
				return ((Comparable)o1).compareTo( (Comparable) o2 );
			}
		} );
	}
}
