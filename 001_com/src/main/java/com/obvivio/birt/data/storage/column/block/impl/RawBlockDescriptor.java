/*
 * Keeps the number of entries in each raw block, indexed by block id, and writes it as an int
 * count followed by one int per block; the byte[] constructor reads that form back.
 */
package com.obvivio.birt.data.storage.column.block.impl;

import com.obvivio.birt.data.storage.column.block.IBlockDescriptor;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.eclipse.birt.data.engine.core.DataException;

public class RawBlockDescriptor implements IBlockDescriptor
{
	private ArrayList<Integer> entriesCount; 
	
	/**
	 * Options are not read; the list starts empty.
	 */
	public RawBlockDescriptor( Map<String, Object> options )
	{
		entriesCount = new ArrayList<Integer>(100);
	}
	
	public RawBlockDescriptor( byte[] desc ) throws DataException
	{
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream( desc );
			DataInputStream dis = new DataInputStream( bais );
			// The count read first sets how many ints follow.
			int size = dis.readInt( );
			this.entriesCount = new ArrayList<Integer>(size);
			for ( int i = 0; i < size; i ++ )
			{
				entriesCount.add( dis.readInt( ) );
			}
		}
		catch ( IOException ex )
		{
			throw new DataException( ex.getLocalizedMessage( ), ex );
		}
	}
	
	public byte[] getBytes( ) throws DataException
	{
		try 
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream( );
			DataOutputStream dos = new DataOutputStream( new BufferedOutputStream( baos ) );
			dos.writeInt( entriesCount.size( ) );
			for ( int i = 0; i < entriesCount.size( ); i++ )
			{
				dos.writeInt( entriesCount.get( i ) );
			}
			dos.flush( );
			return baos.toByteArray( );
		}
		catch ( IOException ex )
		{
			throw new DataException( ex.getLocalizedMessage( ), ex );
		}
	}
	

	/**
	 * An existing id is overwritten and the next new id is appended; any later id fails, so blocks
	 * must be recorded in order without gaps.
	 */
	public void putEntriesCount(int blockId,int count) throws DataException
	{
		if ( blockId < entriesCount.size() )
			entriesCount.set( blockId, count );
		else if ( blockId == entriesCount.size() )
			this.entriesCount.add( count );
		else
			throw new DataException("Cannot add raw block id " + blockId );
	}

	/**
	 * An id never recorded makes ArrayList.get throw IndexOutOfBoundsException.
	 */
	public int getEntriesCount(int blockId)
	{
		return entriesCount.get( blockId );
	}
	
	public boolean isEmpty()
	{
		return entriesCount.size( ) <= 0;
	}
}
