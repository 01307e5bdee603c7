/*
 * Records, for runs of consecutive block ids, the byte widths of run lengths and of values in
 * run-length encoded blocks. Ranges sit in a list sorted by id, and getEntryInfo binary-searches
 * that list. When no range covers an id, the width getters fall back to descriptor-wide defaults,
 * taken from the RUNLENGTH_SIZE and VALUE_SIZE options or else 4 bytes each. setEntrySize grows
 * the list as blocks are finished in id order, and getBytes writes it in the form the byte[]
 * constructor reads.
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
import java.util.Collections;
import java.util.Map;

import org.eclipse.birt.data.engine.core.DataException;

public class RLEBlockDescriptor implements IBlockDescriptor
{

	/**
	 * Option keys; setOption casts their values to Short.
	 */
	public final static String RUNLENGTH_SIZE = "RUNLENGTH_SIZE";
	public final static String VALUE_SIZE = "VALUE_SIZE";
	
	public final static short DEFAULT_RUNLEN_SIZE = 4;
	public final static short DEFAULT_VALUE_SIZE = 4;
	
	private short runLenSize;
	private short valueSize;
	/**
	 * Ranges in ascending id order without overlap, which the binary search in getEntryInfo relies
	 * on.
	 */
	private ArrayList<RLEBlockEntryInfo> entriesInfo;
	private RLEBlockEntryInfo entry4Search;
	/**
	 * Range found by the last lookup, tried before searching.
	 */
	private RLEBlockEntryInfo cachedEntryInfo;
	
	public RLEBlockDescriptor( Map<String, Object> options ) throws DataException
	{
		runLenSize = DEFAULT_RUNLEN_SIZE;
		valueSize = DEFAULT_VALUE_SIZE;
		setOption( options );
		init( );
	}
	
	private void init( )
	{
		// Block 0 is covered from the start, with the default widths.
		RLEBlockEntryInfo e = new RLEBlockEntryInfo( 0, 0, runLenSize, valueSize );
		entriesInfo = new ArrayList<RLEBlockEntryInfo>(100);
		entriesInfo.add( e );
	}
	
	/**
	 * Rebuilds the ranges from getBytes output; start ids are not stored but derived, each range
	 * starting one past the previous end. For example, end ids 3 and 7 give ranges 0-3 and 4-7.
	 * Ids beyond the ranges get the default widths.
	 */
	public RLEBlockDescriptor( byte[] descriptor ) throws DataException
	{
		runLenSize = DEFAULT_RUNLEN_SIZE;
		valueSize = DEFAULT_VALUE_SIZE;
		try
		{
			DataInputStream dis = new DataInputStream( new ByteArrayInputStream( descriptor ) );
			int start = 0; 
			int count = dis.readInt( );
			entriesInfo = new ArrayList<RLEBlockEntryInfo>(100);
			for ( int i = 0; i < count; i++ )
			{
				RLEBlockEntryInfo e = new RLEBlockEntryInfo( start, dis.readInt( ), dis.readShort( ), dis.readShort( ) );
				entriesInfo.add( e );
				start = e.endId + 1;
			}
		}
		catch ( IOException ex )
		{
			throw new DataException( ex.getLocalizedMessage( ), ex );
		}
	}
	
	/**
	 * Falls back to the descriptor-wide width when no range covers blockId, as do getValueSize and
	 * getEntrySize.
	 */
	public short getRunLengthSize( int blockId )
	{
		RLEBlockEntryInfo e = getEntryInfo( blockId );
		if ( e == null )
			return this.runLenSize;
		return e.rSize;
	}
	
	public short getValueSize( int blockId )
	{
		RLEBlockEntryInfo e = getEntryInfo( blockId );
		if ( e == null )
			return this.valueSize;
		return e.vSize;
	}
	
	/**
	 * After the int count, each range gets an int end id and two shorts, 8 bytes in all; start ids
	 * are left out.
	 */
	public byte[] getBytes( ) throws DataException
	{
		try 
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream( );
			DataOutputStream dos = new DataOutputStream( new BufferedOutputStream( baos ) );
			dos.writeInt( entriesInfo.size( ) );
			for ( int i = 0; i < entriesInfo.size( ); i++ )
			{
				dos.writeInt( entriesInfo.get( i ).endId );
				dos.writeShort( entriesInfo.get( i ).rSize );
				dos.writeShort( entriesInfo.get( i ).vSize );
			}
			// Needed because BufferedOutputStream holds bytes until flushed, and toByteArray would
			// miss them.
			dos.flush( );
			return baos.toByteArray( );
		}
		catch ( IOException ex )
		{
			throw new DataException( ex.getLocalizedMessage( ), ex );
		}
	}

	public int getEntrySize( int blockId )
	{
		RLEBlockEntryInfo e = getEntryInfo( blockId );
		if ( e == null )
			return this.runLenSize + this.valueSize;
		return e.rSize + e.vSize;
	}

	/**
	 * An id that no range covers should lie past the last range, which keeps the list sorted. It
	 * joins the last range when contiguous with equal widths, else it starts a one-block range.
	 * Example: from 0-3 at (3,2), setting 4 to (3,2) gives 0-4; setting 4 again to (3,3) gives 0-3
	 * and 4-4.
	 */
	public void setEntrySize( int blockId, short runLengthSize, short valueSize )
	{
		RLEBlockEntryInfo e = getEntryInfo( blockId );
		if ( e == null )
		{
			RLEBlockEntryInfo last = entriesInfo.get( entriesInfo.size( ) -1 );
			if ( last.endId == blockId-1 && 
					last.rSize == runLengthSize &&
					last.vSize == valueSize )
			{
				last.endId = blockId;
			}
			else
			{
				e = new RLEBlockEntryInfo( blockId, blockId, runLengthSize, valueSize );
				entriesInfo.add( e );
			}
		}
		else
		{
			 e = entriesInfo.get( entriesInfo.size( ) -1 );
			 // Rejects any covered id other than the last one of the last range.
			 if ( blockId < e.endId || blockId < e.startId )
				 throw new IllegalStateException( "Block Id "+blockId + " to update is not last." );
			 if ( e.vSize == valueSize && 
						e.rSize == runLengthSize )
			 {
				 e.endId = blockId;
			 }
			 else if ( e.endId > e.startId )
			 {
				 e.endId--;
				 entriesInfo.add( new RLEBlockEntryInfo( blockId, blockId, runLengthSize, valueSize ) );
			 }
			 else
			 {
				 // A one-block range just takes the new widths.
				 e.rSize = runLengthSize;
				 e.vSize = valueSize;
			 }
		}
	}
	
	private RLEBlockEntryInfo getEntry4Search( )
	{
		if ( entry4Search == null )
		{
			entry4Search = new RLEBlockEntryInfo( -1, -1, (short)-1, (short)-1 );
		}
		return entry4Search;
	}
	
	public RLEBlockEntryInfo getEntryInfo( int blockId )
	{
		if ( cachedEntryInfo != null && 
				blockId >= cachedEntryInfo.startId &&
				blockId <= cachedEntryInfo.endId )
			return cachedEntryInfo;
		
		RLEBlockEntryInfo e = getEntry4Search( );
		e.endId = blockId;
		e.startId = blockId;
		int index = Collections.binarySearch( entriesInfo, e );
		if ( index > entriesInfo.size( ) -1 || index < 0)
			return null;
		cachedEntryInfo = entriesInfo.get( index );
		return cachedEntryInfo;
	}

	public void setOption( Map<String, Object> options ) throws DataException
	{
		if ( options.containsKey( RUNLENGTH_SIZE ) )
		{
			runLenSize = (Short)options.get( RUNLENGTH_SIZE );
		}
		if ( options.containsKey( VALUE_SIZE ) )
		{
			valueSize = (Short)options.get( VALUE_SIZE );
		}
	}
}
