/*
 * Stores and fetches one column's values by row index from the data-set stream named
 * "<field>[/<postfix>]/value". Types with a fixed size are kept in equal-width slots, so a value's
 * position is its index times the slot size. Other types are located through a
 * DiskOffsetValueReader holding each value's start offset, and are decoded with ResultObjectUtil.
 * valueStream and disValue share one stream position, so each read must follow its own seek.
 */
package com.obvivio.birt.data.storage.column.impl;

import com.obvivio.birt.data.storage.column.IValueReader;
import com.obvivio.birt.data.storage.column.util.ByteUtil;
import com.obvivio.birt.data.storage.column.util.FixedLengthValueUtil;

import java.io.DataInputStream;
import java.io.IOException;

import org.eclipse.birt.core.archive.RAInputStream;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.executor.cache.ResultObjectUtil;
import org.eclipse.birt.data.engine.impl.DataEngineSession;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;

public class ValueReader implements IValueReader
{

	/**
	 * Added to the type size to form dataUnitSize; for variable types getTypeSize gives -1, so the
	 * sum is 0 and offset mode is chosen, while Integer gives 4 + 1 = 5.
	 */
	public static int RESULTOBJECTUTILOBJECTOVERHEAD = 1;

	protected StreamManager streamMgr;

	protected RAInputStream valueStream;

	private DataInputStream disValue;

	protected String name;

	protected Class<?> datatype;

	/**
	 * Taken from the offset reader, or from stream length divided by slot size: a 50-byte Integer
	 * stream holds 10 values, and integer division drops any trailing partial slot.
	 */
	protected int count;

	// Byte size of one fixed-length value including its leading marker;
	// zero or less means the type has no fixed size and the value
	// offsets are taken from offsetReader.
	private long dataUnitSize;

	protected String postFixName;

	/**
	 * Non-null only when dataUnitSize <= 0; both getValuePos and getValue branch on it, so it
	 * decides the positioning and the decoding alike.
	 */
	protected DiskOffsetValueReader offsetReader;

	public ValueReader( StreamManager manager, String fieldName, Class<?> dataType ) throws DataException
	{
		this( manager, fieldName, dataType, null );
	}

	public ValueReader( StreamManager manager, String fieldName, Class<?> dataType, String postFix ) throws DataException
	{
		this.streamMgr = manager;
		this.name = fieldName;
		this.datatype = dataType;
		this.postFixName = postFix;
		try
		{
			dataUnitSize = ByteUtil.getTypeSize( datatype )
					+ RESULTOBJECTUTILOBJECTOVERHEAD;
			// Fails early with a DataException when the column's value stream is absent.
			if ( !streamMgr.hasInStream( DataEngineContext.DATASET_DATA_STREAM,
					StreamManager.ROOT_STREAM,
					StreamManager.BASE_SCOPE,
					name + ( postFix == null ? ""
							: "/" + postFix ) + "/value" ) )
				throw new DataException( "Cannot find value stream" );
			valueStream = streamMgr.getInStream( DataEngineContext.DATASET_DATA_STREAM,
					StreamManager.ROOT_STREAM,
					StreamManager.BASE_SCOPE,
					name + ( postFix == null ? ""
							: "/" + postFix ) + "/value" );

			// Wraps valueStream itself, so seeking valueStream sets where the next typed read
			// starts.
			disValue = new DataInputStream( valueStream );

			if ( dataUnitSize <= 0 )
			{
				offsetReader = new DiskOffsetValueReader( manager,
						fieldName,
						postFix);
				count = offsetReader.getCount( );
			}
			else
				count = (int) ( valueStream.length( ) / dataUnitSize );
		}
		catch ( IOException ex )
		{
			throw new DataException( ex.getLocalizedMessage( ), ex );
		}

	}

	public int getCount( )
	{
		return count;
	}

	public Object get( int index ) throws DataException
	{
		checkRange( index );
		// The range check runs first, so no position is looked up for an index outside 0..count-1.
		seek( getValuePos( index ) );
		return getValue( );
	}

	private void seek(long pos) throws DataException
	{
		try
		{
			valueStream.seek( pos );
		}
		catch ( IOException e )
		{
			throw new DataException( e.getLocalizedMessage( ), e );
		}
	}

	/**
	 * In fixed mode, index 3 of a Double column (slot 8 + 1 = 9 bytes) starts at byte 27.
	 */
	private long getValuePos( int index ) throws DataException
	{
		if ( offsetReader != null )
			return (Long)offsetReader.get( index );
		else
			return index * dataUnitSize;
	}

	private Object getValue( ) throws DataException
	{
		try
		{
			// The decoder must match the one ValueWriter used: ResultObjectUtil in offset mode,
			// FixedLengthValueUtil otherwise.
			if ( offsetReader != null )
				return ResultObjectUtil.readObject( disValue, datatype, DataEngineSession.getCurrentClassLoader( ),streamMgr.getVersion( ) );
			else
				return FixedLengthValueUtil.read( disValue, datatype );
		}
		catch ( IOException e )
		{
			throw new DataException( e.getLocalizedMessage( ), e );
		}
	}

	private void checkRange( int index )
	{
		// Throws the unchecked IndexOutOfBoundsException rather than a DataException.
		if ( index >= count || index < 0 )
		{
			throw new IndexOutOfBoundsException( "Index: " + index + ", Size: "
					+ count );
		}
	}

	public void close( ) throws DataException
	{
		try
		{
			// Closing the DataInputStream also closes the valueStream it wraps.
			if ( disValue != null )
				disValue.close( );
			if ( offsetReader != null )
				offsetReader.close( );
		}
		catch ( IOException e )
		{
			throw new DataException( e.getLocalizedMessage( ), e );
		}
	}

	public void seekToEnd() {
	}
}
