/*
 * Holds a block of values of any data type both as objects and as bytes serialized by
 * ResultObjectUtil into a buffer one block long. hasRoom serializes a candidate and caches the
 * bytes, so an immediate put of the same object reuses them. put appends the value and its bytes
 * at offset size. A block read from a stream keeps its loadCount values, which getBytes
 * re-serializes ahead of bytes appended later, recording the entry count in the
 * RawBlockDescriptor.
 */
package com.obvivio.birt.data.storage.column.block.impl;

import com.obvivio.birt.data.storage.column.block.IBlock;
import com.obvivio.birt.data.storage.column.block.IBlockDescriptor;
import com.obvivio.birt.data.storage.column.block.IBlockMetadata;
import com.obvivio.birt.data.storage.column.block.IDictionary;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.executor.cache.ResultObjectUtil;
import org.eclipse.birt.data.engine.impl.DataEngineSession;

public class RawBlock implements IBlock
{
	private int id;
	private ArrayList<Object> values;
	private Class<?> datatype;
	private RawBlockDescriptor desc;
	/**
	 * Bytes used in the output buffer; put writes at this offset.
	 */
	private int size;
	/**
	 * Serialized form of cachedObject; matched by identity, not equals.
	 */
	private byte[] cachedRaw;
	private Object cachedObject;
	private boolean isLast;
	private int loadCount;
	private IBlockMetadata metadata;
	private byte[] rawBytes;
	private int version;
	
	public RawBlock( IBlockMetadata metadata, int blockId, int version )
	{
		this( blockId, metadata.getDataType( ), metadata.getBlockDesc( ), version );
		this.metadata = metadata;
		this.values = new ArrayList<Object>(100);
	}
	
	/**
	 * The metadata's descriptor must be a RawBlockDescriptor or the cast throws.
	 */
	private RawBlock( int blockId, Class<?> dataType, IBlockDescriptor descriptor, int version )
	{
		this.id = blockId;
		this.datatype = dataType;
		this.desc = (RawBlockDescriptor)descriptor;
		this.version = version;
	}
	
	public RawBlock( IBlockMetadata metadata, DataInputStream inputStream, int blockId, int blockSize, int version,
			boolean forUpdate ) throws DataException
	{
		this( blockId, metadata.getDataType( ), metadata.getBlockDesc( ), version );
		this.metadata = metadata;
		// A loaded block starts size at the stored byte count: the last block's size or the full
		// block size.
		this.size = metadata.isLastBlock( this.id ) ? metadata.getLastBlockSize( ) : metadata.getBlockSize( );
		this.values = new ArrayList<Object>( desc.getEntriesCount( id ) );
		load( inputStream, desc.getEntriesCount( id ) );
	}
	
	private void load( DataInputStream inputStream, int entryCount ) throws DataException
	{
		try
		{
			for ( int i = 0; i < entryCount; i++ )
			{
				Object o = ResultObjectUtil.readObject( inputStream, this.datatype, DataEngineSession.getCurrentClassLoader( ),version );
				values.add( o );
			}
		}
		catch ( IOException ex )
		{
			throw new DataException( ex.getLocalizedMessage( ), ex );
		}
		this.loadCount = this.values.size( );
	}

	public int getId( )
	{
		return this.id;
	}

	public Object get( int index )
	{
		return this.values.get( index );
	}

	public int getCount( )
	{
		return this.values.size( );
	}

	public int getEntriesCount( )
	{
		return this.getCount( );
	}

	public int getSize( )
	{
		return isLast ? size : this.metadata.getBlockSize( );
	}

	/**
	 * Space is not checked here; past the buffer end arraycopy throws IndexOutOfBoundsException,
	 * so hasRoom comes first.
	 */
	public void put( Object value ) throws DataException
	{
		this.values.add( value );
		byte[] data = this.getRawData( value );
		System.arraycopy( data, 0, getOutputBuffer( ), size, data.length );
		size += data.length;
	}
	
	private byte[] getRawData( Object value ) throws DataException
	{
		if ( cachedObject != null && cachedObject == value )
			return cachedRaw;
		
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream( );
			DataOutputStream dos = new DataOutputStream( baos );
			ResultObjectUtil.writeObject( dos, value, this.datatype, version );
			dos.flush( );
			cachedRaw = baos.toByteArray( );
			cachedObject = value;
			return cachedRaw;
		}
		catch ( IOException ex )
		{
			throw new DataException( ex.getLocalizedMessage( ), ex );
		}	
	}

	/**
	 * Fits only if the serialized bytes end within the block size; they stay cached for the next
	 * put.
	 */
	public boolean hasRoom( Object value ) throws DataException
	{
		this.getRawData( value );
		cachedObject = value;
		if ( size + cachedRaw.length > this.metadata.getBlockSize( ) )
			return false;
		return true;
	}

	public byte[] getBytes( ) throws DataException
	{
		if ( this.isEmpty( ) )
			return null;
		
		// putEntriesCount rejects an id beyond the next one, so blocks must produce bytes in id
		// order.
		desc.putEntriesCount( id, values.size( ) );
		// Loaded values are re-serialized at the front, followed by the bytes written after them.
		if ( loadCount > 0 )
		{
			int pos = 0;
			byte[] newBuffer = new byte[this.metadata.getBlockSize( )];
			for ( int i = 0; i < loadCount; i++ )
			{
				byte[] data = getRawData( values.get( i ) );
				System.arraycopy( data, 0, newBuffer, pos, data.length );
				pos += data.length;
			}
			// The tail keeps its offsets, so each re-serialized value must take as many bytes as
			// when it was loaded.
			System.arraycopy( this.getOutputBuffer( ), pos, newBuffer, pos, size - pos );
			rawBytes = newBuffer;
		}
		return rawBytes;
	}
	
	private boolean isEmpty( )
	{
		return values.size( ) <= 0;
	}

	/**
	 * Drops the cached bytes; getSize then reports size instead of the full block size.
	 */
	public void setLast( )
	{
		this.isLast = true;
	 	this.cachedRaw = null;
	 	this.cachedObject = null;
	}
	
	public boolean isLast( )
	{
		return isLast;
	}
 
	/**
	 * Allocated on first use, one block long and zero-filled.
	 */
	private byte[] getOutputBuffer( )
	{
		if ( rawBytes == null )
		{
			rawBytes = new byte[this.metadata.getBlockSize( )];
		}
		return rawBytes;
	}
	
	public void update( IDictionary dictionary ) throws DataException
	{
	}
	
	public void output( DataOutputStream dos ) throws DataException
	{
		try
		{
			dos.write( getBytes( ) );
		}
		catch ( IOException e )
		{
			throw new DataException( e.getLocalizedMessage( ), e );
		}
	}

}
