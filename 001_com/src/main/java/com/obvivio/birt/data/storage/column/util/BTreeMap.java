/*
 * Implements a Map on a BIRT BTree kept in a temporary file; only put, get, containsKey, size and
 * isEmpty work, and the other Map methods throw UnsupportedOperationException. The constructor
 * creates the temp file, opens a FileArchiveWriter on it and builds the tree in a stream named
 * after hashCode. It also registers the map with the thread's close listener so close can delete
 * the file and close the tree. Keys are unique, a null key is accepted, and byte[] keys use
 * ByteUtil's comparator and pass-through serializer. IOExceptions inside get, put and containsKey
 * surface as null or false, not as exceptions.
 */
package com.obvivio.birt.data.storage.column.util;

import com.obvivio.birt.data.engine.impl.index.BTreeSerializerUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;

import org.eclipse.birt.core.archive.FileArchiveWriter;
import org.eclipse.birt.core.archive.IDocArchiveWriter;
import org.eclipse.birt.core.archive.RAInputStream;
import org.eclipse.birt.core.archive.RAOutputStream;
import org.eclipse.birt.core.btree.BTree;
import org.eclipse.birt.core.btree.BTreeFile;
import org.eclipse.birt.core.btree.BTreeOption;
import org.eclipse.birt.core.btree.BTreeSerializer;
import org.eclipse.birt.core.btree.BTreeValues;
import org.eclipse.birt.core.btree.LeafEntry;
import org.eclipse.birt.data.engine.api.DataEngineThreadLocal;
import org.eclipse.birt.data.engine.api.ICloseListener;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.core.security.FileSecurity;

/**
 * It is a map structure supported by BTree on disk.
 */

@SuppressWarnings({ "rawtypes", "unchecked" })
public class BTreeMap<K,V> implements Map<K,V>, ICloseListener
{
	
	// The default is replaced by the constructor argument.
	private int cachesize = 13;
	
	private ValuePairBTree<K,V> btree;
	
	private BTreeSerializer<K> serializer;
	
	private Class<K> keyDatatype;
	
	private Class<V> valueDatatype;
	
	private File diskFile;
	
	// Applied only to byte[] keys and only when positive, giving the tree a fixed key width.
	private int keySize;
	
	public BTreeMap( int cacheSize, Class<K> keyDataType, Class<V> valueDataType, int keySize) throws DataException
	{
		this.cachesize = cacheSize;
		this.keyDatatype = keyDataType;
		this.valueDatatype = valueDataType;
		this.keySize = keySize;
		try
		{
			createFile( );
			// The stream name is hashCode, the same number used in the temp file name.
			btree = createBTree( new BTreeOutputFile( new FileArchiveWriter( diskFile.getAbsolutePath( ) ),
					Integer.toString( this.hashCode( ) ) ) );
		}
		catch ( IOException e )
		{
			throw new DataException( e.getLocalizedMessage( ), e );
		}
		// Registration lets the data engine's close listener call close on this map later.
		DataEngineThreadLocal.getInstance( )
				.getCloseListener( )
				.add( this );
	}
	
	private void createFile( ) throws IOException
	{
		String tempFileStr = DataEngineThreadLocal.getInstance( )
				.getPathManager( )
				.getTempFileName( "pmap_", this.hashCode( ), "" );
		
		// Creates the file only when none is held yet.
		if ( diskFile == null )
		{
			diskFile = new File( tempFileStr );
			FileSecurity.createNewFile( diskFile );
		}
	}

	private ValuePairBTree<K, V> createBTree( BTreeOutputFile file ) throws DataException
	{
		BTreeOption<K, V> option = new BTreeOption<K, V>( );
		option.setCacheSize( cachesize );
		option.setHasValue( true );
		option.setAllowDuplicate( false );
		option.setAllowNullKey( true );
		option.setReadOnly( false );
		option.setValueSerializer( BTreeSerializerUtil.createSerializer( valueDatatype ) );
		option.setFile( file );
		// byte[] keys are stored as is and ordered by ByteUtil.compare, which orders by length
		// first and then by byte.
		if ( keyDatatype == byte[].class )
		{
			serializer = ByteUtil.getByteArraySerializer( );
			option.setComparator( (Comparator) ByteUtil.getComparator( ) );
			if ( keySize > 0 )
			{
				option.setKeySize( keySize );
			}
		}
		else
		{
			serializer = BTreeSerializerUtil.createSerializer( keyDatatype );
		}
		
		option.setKeySerializer( serializer );
		// Integer values get a fixed value size of 4 bytes.
		if ( valueDatatype == Integer.class )
		{
			option.setValueSize( 4 );
		}
		
		try{
			return new ValuePairBTree<K, V>( option );
		}
		catch ( IOException e)
		{
			throw new DataException( e.getLocalizedMessage( ), e );
		}
	}

	public void close( ) throws IOException{
		if ( diskFile != null )
		{
			FileSecurity.fileDelete( diskFile );
			// Clearing the field makes a later close skip the delete.
			diskFile = null;
		}
		
		btree.close( );
	}
	
	@Override
	public void clear( )
	{
		throw new UnsupportedOperationException();
	}

	public boolean isEmpty( )
	{
		return btree.getTotalKeys( ) == 0;
	}

	
	public int size( )
	{	// only support int size
		return btree.getTotalKeys( );
	}

	
	public boolean containsKey( Object key )
	{
		try
		{
			// Reports true only for a non-null stored value, so a key mapped to null, or a read
			// that fails with IOException, gives false.
			V v = (V) ( (ValuePairBTree) btree ).getValue( key );
			return v != null;
		}
		catch ( IOException e )
		{
			return false;
		}
	}

	
	public boolean containsValue( Object value )
	{
		throw new UnsupportedOperationException();
	}

	
	public V get( Object key )
	{
		try
		{
			// Returns null both for an absent key and on IOException.
			return (V) ( (ValuePairBTree) btree ).getValue( key );
		}
		catch ( IOException e )
		{
			return null;
		}
	}

	
	public V put( K key, V value )
	{
		try
		{
			// Returns the value already stored for the key, or null for a new key; see
			// ValuePairBTree.put.
			return btree.put( key, value );
		}
		catch ( IOException e )
		{
			return null;
		}
	}

	
	public V remove( Object key )
	{
		throw new UnsupportedOperationException();
	}

	
	public void putAll( Map t )
	{
		throw new UnsupportedOperationException();
	}

	
	public Set keySet( )
	{
		throw new UnsupportedOperationException();
	}

	
	public Collection values( )
	{
		throw new UnsupportedOperationException();
	}

	
	public Set entrySet( )
	{
		throw new UnsupportedOperationException();
	}

	// Presents one archive stream as 4096-byte blocks, reading through one stream and writing
	// through another.
	private static class BTreeOutputFile implements BTreeFile
	{

		IDocArchiveWriter archive;

		String name;

		RAOutputStream output;

		RAInputStream input;

		int totalBlock;

		BTreeOutputFile( IDocArchiveWriter archive, String name ) throws IOException
		{
			this.archive = archive;
			this.name = name;
			if ( archive.exists( name ) )
			{
				input = this.archive.getInputStream( name );
				output = this.archive.getOutputStream( name );
			}
			else
			{
				this.output = this.archive.createOutputStream( name );
				this.input = this.archive.getInputStream( name );
			}

			// Rounds the length up to whole blocks: 8193 bytes gives (8193 + 4095) / 4096 = 3.
			this.totalBlock = (int) ( ( this.input.length( ) + 4096L - 1 ) / 4096L );
		}

		public void close( ) throws IOException
		{
			if ( output != null )
				output.close( );
			if ( input != null )
				input.close( );
		}

		public int allocBlock( ) throws IOException
		{
			// Only reserves an id; the block's bytes exist once writeBlock stores them.
			return this.totalBlock++;
		}

		public int getTotalBlock( ) throws IOException
		{
			return totalBlock;
		}

		public Object lock( ) throws IOException
		{
			return this.archive.lock( name );
		}

		public void readBlock( int blockId, byte[] bytes ) throws IOException
		{
			// Refreshed before each read so the input side sees blocks written through output.
			this.input.refresh( );
			this.input.seek( blockId * 4096L );
			this.input.read( bytes );
		}

		public void unlock( Object lock ) throws IOException
		{
			this.archive.unlock( lock );
		}

		public void writeBlock( int blockId, byte[] bytes ) throws IOException
		{
			if ( blockId >= this.totalBlock )
				this.totalBlock = blockId + 1;

			this.output.seek( blockId * 4096L );
			this.output.write( bytes );
			// Flushed at once so that readBlock, which uses a separate input stream, can see the
			// block.
			this.output.flush( );
		}
	};
	
	private class ValuePairBTree<K,V> extends BTree<K, V>{

		public ValuePairBTree( BTreeOption option ) throws IOException
		{
			super( option );
		}
		
		/**
		 * Inserts only when no entry is found or the nearest entry's key differs. For an equal key
		 * it returns the stored first value and never writes v, so put(k, 1) then put(k, 2)
		 * returns 1, and get(k) stays 1.
		 */
		public V put( K k, V v ) throws IOException
		{
			LeafEntry<K,V> entries = findEntry( k );
			if ( entries == null )
			{
				insertEntry( k, v );
				return null;
			}
			K entryKey = getKey( entries.getKey( ) );
			if ( this.comparator.compare( k, entryKey ) != 0 )
			{
				insertEntry( k, v );
				return null;
			}
			
			BTreeValues<V> values = entries.getValues( );
			BTreeValues.Value<V> value = values.getFirstValue( );
			return getValue( value.getValue( ) );
		}
	}
}
