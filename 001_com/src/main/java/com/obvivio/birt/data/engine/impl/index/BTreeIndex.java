/*
 * Maps each key to the row ids holding it, in a B-tree whose blocks live in the in-memory
 * RAMBTreeFile. The write form loads any existing stream into that file and takes inserts through
 * put. Every block reaches the output stream only on close, so close must run for the writes to
 * land. The read form loads the stream the same way and opens the tree read-only. EQ and IN
 * lookups and the whole-index queries collect ids into a TreeSet and return them sorted and
 * without duplicates as OrderedIntSet, which DataSetNumberIndex reuses.
 */
package com.obvivio.birt.data.engine.impl.index;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.eclipse.birt.core.archive.IDocArchiveReader;
import org.eclipse.birt.core.archive.RAInputStream;
import org.eclipse.birt.core.archive.RAOutputStream;
import org.eclipse.birt.core.btree.BTree;
import org.eclipse.birt.core.btree.BTreeConstants;
import org.eclipse.birt.core.btree.BTreeCursor;
import org.eclipse.birt.core.btree.BTreeOption;
import org.eclipse.birt.core.btree.RAMBTreeFile;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.expression.CompareHints;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;
import org.eclipse.birt.data.engine.impl.index.CompareHintsComparator;
import org.eclipse.birt.data.engine.impl.index.IDataSetIndex;
import org.eclipse.birt.data.engine.impl.index.IIndexSerializer;
import org.eclipse.birt.data.engine.impl.index.IOrderedIntSet;
import org.eclipse.birt.data.engine.impl.index.IOrderedIntSetIterator;

/**
 * Index from a key to the ids of the rows holding it, kept as a B-tree in one stream. Written
 * through the write constructor, put and close; read back as an IDataSetIndex through the read
 * constructor.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class BTreeIndex implements IIndexSerializer, IDataSetIndex
{

	private BTree<Object, Integer> btree;
	private RAMBTreeFile file = new RAMBTreeFile( );
	// Set only by the write form and cleared once close has copied the blocks, so the read form
	// and a second close write nothing.
	private RAOutputStream output;

	/**
	 * Write form: the tree is built in memory, whatever the buffer size given, and written to the
	 * stream on close. An index already in the stream is extended.
	 */
	public BTreeIndex( long memBufferBytes, String streamName,
			StreamManager manager, Class<?> keyType, CompareHints hints )
			throws DataException
	{
		RAInputStream existing = manager.getInStream( streamName );
		try
		{
			if ( existing != null )
			{
				file.read( existing );
				// Reading first puts the earlier blocks into file, so the tree opened below holds
				// the old entries and put adds to them.
				existing.close( );
			}
		}
		catch ( IOException e )
		{
			throw new DataException( e.getLocalizedMessage( ), e );
		}
		// The output is opened only after the input was read and closed; close writes all blocks,
		// old and new, to it.
		this.output = manager.getOutStream( streamName );
		// Hints, when given, order keys through CompareHintsComparator; the read form passes null,
		// so no comparator is set there.
		this.btree = createBTree( keyType, hints == null ? null
				: new CompareHintsComparator( hints ), false );
	}

	/**
	 * Read form over a stream written by the write form; the class loader and the version are
	 * not needed to read it.
	 */
	public BTreeIndex( String streamName, IDocArchiveReader reader,
			Class keyType, ClassLoader classLoader, int version )
			throws IOException, DataException
	{
		InputStream input = reader.getInputStream( streamName );
		file.read( input );
		input.close( );
		this.btree = createBTree( keyType, null, true );
	}

	private BTree<Object, Integer> createBTree( Class<?> keyType,
			CompareHintsComparator comparator, boolean readOnly )
			throws DataException
	{
		BTreeOption option = new BTreeOption( );
		option.setHasValue( true );
		// Duplicates let one key carry many row ids and null keys let rows without a value be
		// indexed; the value size of 4 matches the 4-byte Integer serializer.
		option.setAllowDuplicate( true );
		option.setAllowNullKey( true );
		option.setReadOnly( readOnly );
		option.setKeySerializer( BTreeSerializerUtil.createSerializer( keyType ) );
		option.setValueSerializer( BTreeSerializerUtil.createSerializer( Integer.class ) );
		option.setValueSize( 4 );
		if ( comparator != null )
			option.setComparator( comparator );
		option.setFile( file, true );
		try
		{
			return new BTree<Object, Integer>( option );
		}
		catch ( IOException e )
		{
			throw new DataException( e.getLocalizedMessage( ), e );
		}
	}

	public Object put( Object key, Object rowId ) throws DataException
	{
		try
		{
			// A rowId that is not an Integer fails with ClassCastException; the return is always
			// null.
			btree.insert( key, (Integer) rowId );
			return null;
		}
		catch ( IOException e )
		{
			throw new DataException( e.getLocalizedMessage( ), e );
		}
	}

	public void close( ) throws DataException
	{
		try
		{
			// The tree is closed before its blocks are read out of file.
			btree.close( );
			if ( output != null )
			{
				// Each block is copied whole, so the stream gets getTotalBlock times BLOCK_SIZE
				// bytes, e.g. 3 blocks give 3 × BLOCK_SIZE.
				byte[] block = new byte[BTreeConstants.BLOCK_SIZE];
				for ( int i = 0; i < file.getTotalBlock( ); i++ )
				{
					file.readBlock( i, block );
					output.write( block );
				}
				output.close( );
				output = null;
			}
		}
		catch ( IOException e )
		{
			throw new DataException( e.getLocalizedMessage( ), e );
		}
	}

	public IOrderedIntSet getKeyIndex( Object key, int filterType )
			throws DataException
	{
		if ( !supportFilter( filterType ) )
			throw new UnsupportedOperationException( );
		// For OP_IN the key argument must itself be a Collection of keys; for keys [1, 2] with 1 →
		// {4, 7} and 2 → {7, 9} the result is {4, 7, 9}.
		Collection keys = filterType == IConditionalExpression.OP_EQ
				? Collections.singletonList( key ) : (Collection) key;
		TreeSet<Integer> rows = new TreeSet<Integer>( );
		try
		{
			for ( Object k : keys )
			{
				Collection<Integer> values = btree.getValues( k );
				// Keys with no entries are skipped rather than failing the lookup.
				if ( values != null )
					rows.addAll( values );
			}
		}
		catch ( IOException e )
		{
			throw new DataException( e.getLocalizedMessage( ), e );
		}
		return new OrderedIntSet( rows );
	}

	public boolean supportFilter( int filterType ) throws DataException
	{
		return filterType == IConditionalExpression.OP_EQ
				|| filterType == IConditionalExpression.OP_IN;
	}

	public Object[] getAllKeyValues( ) throws DataException
	{
		List<Object> keys = new ArrayList<Object>( );
		// The cursor walks the tree and is closed in finally even when reading fails.
		BTreeCursor<Object, Integer> cursor = btree.createCursor( );
		try
		{
			while ( cursor.next( ) )
				keys.add( cursor.getKey( ) );
		}
		catch ( IOException e )
		{
			throw new DataException( e.getLocalizedMessage( ), e );
		}
		finally
		{
			cursor.close( );
		}
		return keys.toArray( );
	}

	public IOrderedIntSet getAllKeyRows( ) throws DataException
	{
		TreeSet<Integer> rows = new TreeSet<Integer>( );
		BTreeCursor<Object, Integer> cursor = btree.createCursor( );
		try
		{
			while ( cursor.next( ) )
				rows.addAll( cursor.getValues( ) );
		}
		catch ( IOException e )
		{
			throw new DataException( e.getLocalizedMessage( ), e );
		}
		finally
		{
			cursor.close( );
		}
		return new OrderedIntSet( rows );
	}

	// Copies the ids into a list and iterates them in the order given, ascending when built from a
	// TreeSet; next() past the end throws IndexOutOfBoundsException, so hasNext() must be checked
	// first.
	static class OrderedIntSet implements IOrderedIntSet
	{

		private List<Integer> rows;

		OrderedIntSet( Collection<Integer> rows )
		{
			this.rows = new ArrayList<Integer>( rows );
		}

		public IOrderedIntSetIterator iterator( )
		{
			return new IOrderedIntSetIterator( ) {

				private int i = 0;

				public boolean hasNext( )
				{
					return i < rows.size( );
				}

				public int next( )
				{
					return rows.get( i++ );
				}
			};
		}

		public boolean isEmpty( )
		{
			return rows.isEmpty( );
		}

		public int size( )
		{
			return rows.size( );
		}
	}
}
