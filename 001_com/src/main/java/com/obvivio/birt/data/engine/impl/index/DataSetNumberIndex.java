/*
 * Reads the whole number index stream into a TreeMap from key to row ids when constructed, then
 * answers EQ and IN lookups, all keys and all rows from memory. Results come back as
 * BTreeIndex.OrderedIntSet, sorted and without duplicate ids. The TreeMap orders keys by their
 * natural ordering, so the keys read must be mutually comparable.
 */
package com.obvivio.birt.data.engine.impl.index;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

import org.eclipse.birt.core.archive.RAInputStream;
import org.eclipse.birt.core.util.IOUtil;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.index.IDataSetIndex;
import org.eclipse.birt.data.engine.impl.index.IOrderedIntSet;

/**
 * Index of a number column read from its numberIndex stream: a key count, then per key the key
 * (IOUtil object), the count of its rows and the row ids.
 */
public class DataSetNumberIndex implements IDataSetIndex
{

	private TreeMap<Object, List<Integer>> rows = new TreeMap<Object, List<Integer>>( );

	public DataSetNumberIndex( RAInputStream numberIndexStream )
			throws IOException
	{
		// Counts and ids are read from the raw stream and keys through this wrapper;
		// DataInputStream does not buffer, so both reads share one position.
		DataInputStream input = new DataInputStream( numberIndexStream );
		int keyCount = IOUtil.readInt( numberIndexStream );
		for ( int i = 0; i < keyCount; i++ )
		{
			Object key = IOUtil.readObject( input );
			int rowCount = IOUtil.readInt( numberIndexStream );
			List<Integer> keyRows = new ArrayList<Integer>( rowCount );
			for ( int j = 0; j < rowCount; j++ )
				keyRows.add( IOUtil.readInt( numberIndexStream ) );
			// A key appearing twice keeps only its later list.
			rows.put( key, keyRows );
		}
		// Closing the wrapper also closes the stream passed in.
		input.close( );
	}

	@SuppressWarnings("rawtypes")
	public IOrderedIntSet getKeyIndex( Object key, int filterType )
			throws DataException
	{
		if ( !supportFilter( filterType ) )
			throw new UnsupportedOperationException( );
		Collection keys = filterType == IConditionalExpression.OP_EQ
				? Collections.singletonList( key ) : (Collection) key;
		TreeSet<Integer> result = new TreeSet<Integer>( );
		for ( Object k : keys )
		{
			// Keys not in the index add nothing, e.g. IN [3, 5] with only 3 present gives just 3's
			// rows.
			if ( rows.containsKey( k ) )
				result.addAll( rows.get( k ) );
		}
		return new BTreeIndex.OrderedIntSet( result );
	}

	public boolean supportFilter( int filterType ) throws DataException
	{
		return filterType == IConditionalExpression.OP_EQ
				|| filterType == IConditionalExpression.OP_IN;
	}

	public Object[] getAllKeyValues( ) throws DataException
	{
		// Keys come out in ascending order.
		return rows.keySet( ).toArray( );
	}

	public IOrderedIntSet getAllKeyRows( ) throws DataException
	{
		// Union of every key's rows, sorted, with an id shared by several keys kept once.
		TreeSet<Integer> result = new TreeSet<Integer>( );
		for ( List<Integer> keyRows : rows.values( ) )
			result.addAll( keyRows );
		return new BTreeIndex.OrderedIntSet( result );
	}
}
