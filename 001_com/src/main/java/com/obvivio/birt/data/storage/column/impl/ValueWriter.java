/*
 * Appends one column's values to the "<field>[/<postfix>]/value" stream in the layout ValueReader
 * expects. Fixed-size types are written as equal-width slots by FixedLengthValueUtil. For other
 * types a DiskOffsetValueWriter records the stream offset before each value, which is then written
 * with ResultObjectUtil. The constructor taking a ValueReader positions output at the existing end
 * so new values extend a stored column. close must be called to flush and release both streams.
 */
package com.obvivio.birt.data.storage.column.impl;

import com.obvivio.birt.data.storage.column.IValueWriter;
import com.obvivio.birt.data.storage.column.util.ByteUtil;
import com.obvivio.birt.data.storage.column.util.FixedLengthValueUtil;

import java.io.DataOutputStream;
import java.io.IOException;

import org.eclipse.birt.core.archive.RAOutputStream;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.executor.cache.ResultObjectUtil;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;

public class ValueWriter implements IValueWriter
{

	private final String name;

	private final Class<?> datatype;

	private StreamManager streamMgr;

	private RAOutputStream valueStream;

	protected DataOutputStream valueOutput;

	/**
	 * Non-null only when getTypeSize is negative, which matches ValueReader's offset mode because
	 * its slot size, type size plus one, is then at most 0.
	 */
	protected DiskOffsetValueWriter offsetWriter;

	/**
	 * Set to PERSIST on construction; this class only stores and returns it and never consults it
	 * when writing.
	 */
	private Mode mode;

	private ValueWriter( StreamManager stream, String fieldName,
			Class<?> dataType, String postFix, DiskOffsetValueWriter offsetWriter )
			throws DataException
	{
		this.name = fieldName;
		this.datatype = dataType;
		this.streamMgr = stream;
		// The cast gives access to seek and getOffset, which the append constructor and put rely
		// on.
		valueStream = (RAOutputStream) streamMgr.getOutStream( DataEngineContext.DATASET_DATA_STREAM,
				StreamManager.ROOT_STREAM,
				StreamManager.BASE_SCOPE,
				name + ( postFix == null ? "" : "/" + postFix ) + "/value" );
		// valueOutput is still null here, so this call creates the wrapper.
		valueOutput = getValueOutputStream( );
		this.offsetWriter = offsetWriter;
		mode = Mode.PERSIST;
	}

	public ValueWriter( StreamManager stream, String fieldName,
			Class<?> dataType, String postFix ) throws DataException
	{
		this( stream,
				fieldName,
				dataType,
				postFix,
				ByteUtil.getTypeSize( dataType ) < 0 ? new DiskOffsetValueWriter( stream,
						fieldName,
						postFix ) : null );
	}

	public ValueWriter( StreamManager stream, String fieldName, Class<?> dataType )
			throws DataException
	{
		this( stream, fieldName, dataType, null );
	}

	/**
	 * Reads the reader's protected fields and continues its offsets, then seeks to the reader's
	 * stream length. For a 45-byte Integer column of 9 slots, the next put starts at byte 45 as
	 * row 9.
	 */
	public ValueWriter( ValueReader reader ) throws DataException
	{
		this( reader.streamMgr,
				reader.name,
				reader.datatype,
				reader.postFixName,
				ByteUtil.getTypeSize( reader.datatype ) < 0
						? new DiskOffsetValueWriter( reader.offsetReader )
						: null );
		try
		{
			valueStream.seek( reader.valueStream.length( ) );
		}
		catch ( IOException e )
		{
			throw new DataException( e.getLocalizedMessage( ), e );
		}
	}
	
	/**
	 * Created once; later calls return the same wrapper.
	 */
	private DataOutputStream getValueOutputStream( )
	{
		if ( valueOutput == null )
		{
			valueOutput = new DataOutputStream( valueStream );
		}
		return valueOutput;
	}

	public void put( Object value ) throws DataException
	{
		try
		{
			if ( offsetWriter != null )
			{
				// The offset is taken before writing, so it points at the new value's first byte.
				offsetWriter.put( valueStream.getOffset( ) );
				ResultObjectUtil.writeObject( valueOutput, value, datatype, streamMgr.getVersion( ) );
			}
			else
				FixedLengthValueUtil.write( valueOutput, value, datatype );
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
			// The wrapper is flushed and closed before valueStream; the null check skips both when
			// no wrapper exists.
			if ( valueOutput != null )
			{
				valueOutput.flush( );
				valueOutput.close( );
				valueStream.close( );
			}
			if ( offsetWriter != null )
				offsetWriter.close( );
		}
		catch ( IOException e )
		{
			throw new DataException( e.getLocalizedMessage( ), e );
		}
	}

	public Mode getMode( )
	{
		return mode;
	}

	public void setMode( Mode mode )
	{
		this.mode = mode;
	}
}
