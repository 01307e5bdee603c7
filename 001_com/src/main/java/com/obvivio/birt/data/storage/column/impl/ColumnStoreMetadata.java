/*
 * Stores the storage type of each column of a data set in the ColumnStore stream. The two-argument
 * constructor opens the stream for writing; setStorageType then fills names and types, and close
 * saves them. The single-argument constructor opens the same stream for reading and loads it at
 * once. The layout is a column count followed by each column's name and short type in index order,
 * and load reads them back in that same order.
 */
package com.obvivio.birt.data.storage.column.impl;

import com.obvivio.birt.data.storage.column.IColumnStoreMetadata;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.eclipse.birt.core.archive.RAInputStream;
import org.eclipse.birt.core.archive.RAOutputStream;
import org.eclipse.birt.core.util.IOUtil;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;

public class ColumnStoreMetadata implements IColumnStoreMetadata
{
	private StreamManager streamMgr;
	private RAOutputStream ostream;
	private RAInputStream istream;
	private String[] names;
	/**
	 * Types are keyed by column name, so a repeated name keeps only its last type while names
	 * still keeps every slot.
	 */
	private HashMap<String, Short> typesMap;

	public ColumnStoreMetadata( StreamManager stream, int fieldsNumber )
			throws DataException
	{
		this.streamMgr = stream;
		getOutputStream( );
		names = new String[fieldsNumber];
		typesMap = new HashMap<String, Short>( fieldsNumber );
	}

	private RAOutputStream getOutputStream( ) throws DataException
	{
		if ( ostream == null )
		{
			ostream = (RAOutputStream) this.streamMgr.getOutStream( DataEngineContext.DATASET_DATA_STREAM,
					StreamManager.ROOT_STREAM,
					StreamManager.SELF_SCOPE,
					"ColumnStore" );
		}
		return ostream;
	}

	public ColumnStoreMetadata( StreamManager stream ) throws DataException
	{
		this.streamMgr = stream;
		istream = this.streamMgr.getInStream( DataEngineContext.DATASET_DATA_STREAM,
				StreamManager.ROOT_STREAM,
				StreamManager.SELF_SCOPE,
				"ColumnStore" );
		load( );
	}

	private void load( ) throws DataException
	{
		try
		{
			DataInputStream dis = new DataInputStream( new BufferedInputStream( istream ) );
			// The count read first sizes both the map and the name array.
			int count = IOUtil.readInt( dis );
			this.typesMap = new HashMap<String, Short>( count );
			names = new String[count];
			for ( int i = 0; i < count; i++ )
			{
				String n = IOUtil.readString( dis );
				short t = IOUtil.readShort( dis );
				this.typesMap.put( n, t );
				names[i] = n;
			}
		}
		catch ( IOException ioex )
		{
			throw new DataException( ioex.getLocalizedMessage( ), ioex );
		}
	}

	private void save( ) throws DataException
	{
		try
		{
			DataOutputStream dos = new DataOutputStream( getOutputStream( ) );
			// Writes names.length entries, so every index up to the constructor's field count is
			// saved whether or not setStorageType filled it.
			IOUtil.writeInt( dos, names.length );
			for ( int i = 0; i < this.names.length; i++ )
			{
				IOUtil.writeString( dos, names[i] );
				IOUtil.writeShort( dos, this.typesMap.get( names[i] ) );
			}
		}
		catch ( IOException ioex )
		{
			throw new DataException( ioex.getLocalizedMessage( ), ioex );
		}
	}

	public short getStorageType( String columnName )
	{
		// Unboxing the map result means an unknown column name throws a NullPointerException.
		return typesMap.get( columnName );
	}

	public String getColumnName( int columnIndex )
	{
		return this.names[columnIndex];
	}

	public void setStorageType( int columnIndex, String name, short type )
	{
		this.typesMap.put( name, type );
		this.names[columnIndex] = name;
	}

	public void close( ) throws DataException
	{
		try
		{
			// Only an object built for writing saves; one built for reading leaves the stream as is.
			if ( istream == null )
				save( );
			// Each stream that was opened is closed after the save.
			if ( ostream != null )
			{
				ostream.close( );
			}
			if ( istream != null )
			{
				istream.close( );
			}
		}
		catch ( IOException ioex )
		{
			throw new DataException( ioex.getLocalizedMessage( ), ioex );
		}
	}

	public int getColumnCount( )
	{
		return this.names.length;
	}
}
