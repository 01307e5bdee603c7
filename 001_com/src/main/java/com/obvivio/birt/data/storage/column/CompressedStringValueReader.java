/*
 * Decodes strings stored by CompressedStringValueWriter. Each value is a byte array of word
 * indexes into a separate string dictionary, and both are opened under the column name as the
 * "byteArray" and "stringDict" streams. get reads one array and walks its groups, each a length
 * byte followed by up to four big-endian indexes. It looks each index up in the dictionary and
 * joins the words with single spaces. The dictionary can optionally be copied into memory once at
 * construction.
 */
package com.obvivio.birt.data.storage.column;

import com.obvivio.birt.data.storage.column.impl.ValueReader;

import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;
import org.eclipse.datatools.connectivity.oda.IBlob;

public class CompressedStringValueReader implements IValueReader
{

	protected IValueReader byteArrayReader;
	protected IValueReader stringDictReader;
	protected StreamManager streamMgr;
	protected String name;
	private String WHITESPACE =" ";

	public CompressedStringValueReader( StreamManager streamMgr, String name, boolean isDMReader ) throws DataException
	{
		this.streamMgr = streamMgr;
		this.name = name;
		// Arrays are read as IBlob-typed values and cast to byte[] in get.
		byteArrayReader = new ValueReader( streamMgr, name, IBlob.class, "byteArray" );
		stringDictReader = isDMReader ?  new InMemoryValueReader( new ValueReader( streamMgr, name, String.class, "stringDict" )) :
			 new ValueReader( streamMgr, name, String.class, "stringDict" );
	}

	public void close( ) throws DataException
	{
		if( byteArrayReader != null )
		{
			byteArrayReader.close( );
			byteArrayReader = null;
		}
		
		if( stringDictReader != null )
		{
			stringDictReader.close( );
			stringDictReader = null;
		}
	}

	public Object get( int index ) throws DataException
	{
		StringBuffer result = new StringBuffer( );
		byte[] indexes = (byte[]) byteArrayReader.get( index );

		// The writer stores null as a zero-length array.
		if(indexes==null || indexes.length==0)
		{
			return null;
		}
		
		for ( int i = 0; i < indexes.length; )
		{
			// Each group starts with a length byte whose four two-bit fields give the byte width
			// of the next up to four indexes.
			int[] lengths = getLengths( indexes[i++] );
			
			int actualIndex;

			// The i bound ends a final group holding fewer than four indexes; e.g. the array 0x10
			// 0x00 0x01 0x2C decodes widths 1 and 2, indexes 0 and 300, then stops.
			for ( int j = 0; j < lengths.length && i < indexes.length; j++ )
			{
				actualIndex = indexes[i++] & 0xFF;
				for ( int k = 1; k < lengths[j]; k++ )
					actualIndex = ( actualIndex << 8 ) | ( indexes[i++] & 0xFF );
				result.append( stringDictReader.get( actualIndex ) );
				// A space is added only while bytes remain, so no separator trails the last word.
				if( i < indexes.length )
				{
					result.append( WHITESPACE );
				}
			}
			
		}
	
		return result.toString( );
	}

	public int getCount( )
	{
		return byteArrayReader.getCount( );
	}

	public void seekToEnd( ) throws DataException
	{
	}
	
	private int[] getLengths(byte holder)
	{
		int[] result = new int[4];
		
		// holder is a signed byte, so the arithmetic shift gives -2 or -1 when the top bit is set;
		// these are mapped back to the unsigned codes 2 and 3, and every field then gets +1,
		// turning codes 0-3 into widths of 1-4 bytes.
		result[0] = holder >> 6;
		if( result[0] == -2 )
		{
			result[0] = 2;
		}else if( result[0] == -1 )
		{
			result[0] = 3;
		}
		result[0] = result[0] + 1;
		result[1] = ((holder & 0x30)>>4) + 1;
		result[2] = ((holder & 0xC)>>2) + 1;
		result[3] = (holder & 0x3) + 1;
		
		return result;
	}
	
	private class InMemoryValueReader implements IValueReader
	{
		private Object[] values;

		public InMemoryValueReader( IValueReader reader ) throws DataException
		{
			// Copies every dictionary entry into an array and closes the source reader, so later
			// lookups index the array and close has nothing to release.
			int count = reader.getCount( );
			values = new Object[count];
			for ( int i = 0; i < count; i++ )
			{
				values[i] = reader.get( i );
			}

			reader.close( );
		}

		public Object get( int index ) throws DataException
		{
			return values[index];
		}

		public void close( ) throws DataException
		{
		}

		public int getCount( )
		{
			return values.length;
		}

		public void seekToEnd( ) throws DataException
		{

		}
	}
}
