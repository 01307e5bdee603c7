/*
 * Stores string values compactly by splitting each value on single spaces and numbering every
 * distinct word in first-seen order. Each new word is appended once to a dictionary stream, and
 * the value itself is written as a byte array of those word numbers. For each group of four words,
 * the array holds one length byte of four two-bit width codes, followed by each number in 1 to 4
 * big-endian bytes. The in-memory map from word to number must cover the whole dictionary, which
 * is why the reader-based constructor reloads it before appending. CompressedStringValueReader
 * reverses the encoding.
 */
package com.obvivio.birt.data.storage.column;

import com.obvivio.birt.data.storage.column.impl.ValueReader;
import com.obvivio.birt.data.storage.column.impl.ValueWriter;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;
import org.eclipse.datatools.connectivity.oda.IBlob;

/**
 * Write string values as integer index
 */

public class CompressedStringValueWriter implements IValueWriter
{
	
	/**
	 * masks for the length of string index
	 */
	public static int MASK00 = 0;
	/**
	 * Each code is ORed into a two-bit field of the length byte and means code + 1 bytes for that
	 * index.
	 */
	public static int MASK01 = 1;
	public static int MASK02 = 2;
	public static int MASK03 = 3;
	
	/**
	 * 1 byte, 2 byte, 3byte
	 */
	public static int UNSIGNED_INT_MAX_1_BIT = 0xFF;
	/**
	 * Largest index that still fits in one, two and three bytes; put compares against these to
	 * pick the width.
	 */
	public static int UNSIGNED_INT_MAX_2_BIT = 0xFFFF;
	public static int UNSIGNED_INT_MAX_3_BIT = 0xFFFFFF;

	/**
	 * the map to store the string and index
	 */
	private Map<String, Integer> stringValueMap = new HashMap<String, Integer>( );

	/**
	 * store the array of the indexes
	 */
	private IValueWriter byteArrayWriter;
	
	/**
	 * store the string dictionary
	 */
	private IValueWriter stringDictWriter;
	
	/**
	 * Running byte total and value count, used only for the size line printed on close.
	 */
	private int totalBytes = 0;
	private int totalObject = 0;

	
	public CompressedStringValueWriter( StreamManager streamMgr, String name ) throws DataException
	{
		byteArrayWriter = new ValueWriter( streamMgr, name, IBlob.class, "byteArray" );
		stringDictWriter = new ValueWriter( streamMgr, name, String.class, "stringDict" );
		stringValueMap = new HashMap<String, Integer>( );
	}
	
	/**
	 * Rebuilds word numbers from dictionary positions so that new words continue from the current
	 * dictionary size. The casts require both inner readers to be ValueReader instances, so a
	 * reader created with isDMReader true cannot be passed here.
	 */
	public CompressedStringValueWriter( CompressedStringValueReader reader ) throws DataException
	{
		stringValueMap = new HashMap<String, Integer>( );

		for ( int i = 0; i < reader.stringDictReader.getCount( ); i++ )
		{
			String v = (String)reader.stringDictReader.get(i); 
			stringValueMap.put( v, i );
		}

		byteArrayWriter = new ValueWriter((ValueReader)reader.byteArrayReader);
		stringDictWriter = new ValueWriter((ValueReader)reader.stringDictReader);
	}

	public void close( ) throws DataException
	{
		// Integer division; with no values written the average prints as 0.
		System.out.println("AVG SIZE:" + ( totalObject == 0 ? 0 : totalBytes / totalObject ) + " TOTAL SIZE:" + totalBytes);
		
		if( stringDictWriter != null )
		{
			// Fields are nulled after closing so a second close skips the inner writers.
			stringDictWriter.close( );
			stringDictWriter = null;
		}
		if( byteArrayWriter != null )
		{
			byteArrayWriter.close( );
			byteArrayWriter = null;
		}
	}

	public Mode getMode( )
	{
		// Mode is not tracked: getMode returns null and setMode ignores its argument.
		return null;
	}

	public void put( Object obj ) throws DataException
	{
		try
		{
			String[] result;
			
			// The limit -1 keeps empty words, so "a " encodes two words and decodes back with its
			// trailing space, and "" encodes one empty word, unlike null, which encodes none.
			result = obj==null? new String[0]:obj.toString( ).split( " ", -1 );
			
			// Number of length bytes, i.e. ceil(n/4); five words need two.
			int sizeByteLength =  result.length % 4 == 0 ? result.length / 4 : result.length / 4 + 1;
			
			// one length byte per four words, up to four bytes per word index
			byte tobewrite[] = new byte[sizeByteLength + 4 * result.length];
			
			Integer value;
			
			// Byte 0 is reserved for the first length byte, so index bytes start at 1.
			int writeCount = 1;
			int maskShift = 6;
			
			int lengthByteLocation = 0;
						
			for ( int i = 0; i < result.length; i++ )
			{
				value = this.stringValueMap.get( result[i] );
				if ( value == null )
				{
					// A new word takes the current map size as its number, keeping numbers equal
					// to dictionary positions.
					value = this.stringValueMap.size( );
					this.stringValueMap.put( result[i], value );
					stringDictWriter.put( result[i] );
				}
				
				// Chooses the narrowest width; e.g. 300 exceeds 0xFF but not 0xFFFF, so it is
				// written as 0x01 0x2C and code 1 goes into the current field.
				if( value > UNSIGNED_INT_MAX_3_BIT )
				{
					tobewrite[writeCount++] =  (byte) (value >> 24); 
					tobewrite[writeCount++] =  (byte) (value >> 16); 
					tobewrite[writeCount++] =  (byte) (value >> 8); 
					tobewrite[writeCount++] =  (byte) (value >> 0); 
					
					tobewrite[lengthByteLocation] |= MASK03<<maskShift;
				}else if( value > UNSIGNED_INT_MAX_2_BIT )
				{
					tobewrite[writeCount++] =  (byte) (value >> 16); 
					tobewrite[writeCount++] =  (byte) (value >> 8); 
					tobewrite[writeCount++] =  (byte) (value >> 0); 
					
					tobewrite[lengthByteLocation] |= MASK02<<maskShift;
				}else if( value > UNSIGNED_INT_MAX_1_BIT )
				{
					tobewrite[writeCount++] =  (byte) (value >> 8); 
					tobewrite[writeCount++] =  (byte) (value >> 0); 
					
					tobewrite[lengthByteLocation] |= MASK01<<maskShift;
				}else
				{
					tobewrite[writeCount++] =  (byte) (value >> 0); 
					
					tobewrite[lengthByteLocation] |= MASK00<<maskShift;
				}
				
				// Fields fill from the top bits down; after the fourth word a new length byte is
				// reserved at the next free position.
				maskShift -= 2;
				
				if( maskShift < 0 )
				{
					maskShift=6;
					lengthByteLocation = writeCount++;
				}
			}
			
			// If maskShift is back at 6, the last reserved length byte has no words after it and
			// is dropped, which for null leaves a zero-length array; e.g. "a b" numbered 0 and 300
			// yields 0x10 0x00 0x01 0x2C.
			byte[] array = new byte[maskShift==6?writeCount-1:writeCount];
			System.arraycopy( tobewrite, 0, array, 0, array.length );
			
			byteArrayWriter.put( array );
			totalBytes += array.length;
			totalObject++;
		}catch( Exception e )
		{
			// Any failure, including a DataException from the inner writers, is rethrown wrapped
			// in a new DataException.
			throw new DataException( e.getLocalizedMessage( ), e );
		}
	}

	public void setMode( Mode mode ) throws DataException
	{
	}
}
