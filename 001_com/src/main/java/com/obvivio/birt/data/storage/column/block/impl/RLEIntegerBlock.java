/*
 * Stores integer values run-length encoded. Each entry is a run length, then a value written as a
 * flag byte for null, positive or negative plus the magnitude in the remaining bytes. RLEBlock
 * drives runs and entries; this class supplies the integer encoding, an int array of entry values,
 * and hasRoom. hasRoom tests the next value against blockSize and widens lenSize or valueSize when
 * needed, following maxLen and maxValue, the longest run and the largest magnitude.
 */
package com.obvivio.birt.data.storage.column.block.impl;

import com.obvivio.birt.data.storage.column.block.IBlockMetadata;
import com.obvivio.birt.data.storage.column.util.PositiveIntegerUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.eclipse.birt.data.engine.core.DataException;

public class RLEIntegerBlock extends RLEBlock
{
	/**
	 * Any flag other than 0 and 17 reads back as a non-negative value.
	 */
	private static final byte NULL_FLAG = (byte)(0);
	private static final byte POSITIVE_FLAG = (byte)(1);
	private static final byte NEGATIVE_FLAG = (byte)(17);
	
	public RLEIntegerBlock( IBlockMetadata metadata, DataInputStream inputStream, int blockId, int blockSize,
			boolean forUpdate ) throws DataException
	{
		super( metadata, inputStream, blockId, blockSize, forUpdate );
	}

	public RLEIntegerBlock( IBlockMetadata metadata, int blockId )
	{
		super( metadata, blockId );
	}

	private boolean isNULL( byte flag )
	{
		if ( flag == NULL_FLAG )
			return true;
		return false;
	}
	
	private boolean isNegative( byte flag )
	{
		if ( flag == NEGATIVE_FLAG )
			return true;
		return false;
	}
	
	/**
	 * byteWidth counts the flag byte, so the magnitude gets byteWidth-1 bytes; a null writes zeros
	 * of that width so all entries share one size.
	 */
	@Override
	protected void writeValue( DataOutputStream dos, Object v, short byteWidth ) throws DataException
	{
		try
		{
			if ( v == null )
			{
				dos.writeByte( NULL_FLAG );
				dos.write( PositiveIntegerUtil.getBytes( 0, (short)(byteWidth-1) ) );
			}
			else
			{
				int value = ((Integer)v).intValue( );
				if ( value < 0)
				{
					dos.writeByte( NEGATIVE_FLAG );
					value = -value;
				}
				else
				{
					dos.writeByte( POSITIVE_FLAG );
				}
				dos.write( PositiveIntegerUtil.getBytes( value, (short)(byteWidth-1) ) );
			}
		}
		catch ( IOException e )
		{
			throw new DataException( e.getLocalizedMessage( ), e );
		}
	}

	/**
	 * Stops early at a run length of 0 or less. s ends at the last row index, so count is the row
	 * total. When readOnly, each entry keeps its cumulative last row instead: runs 2 and 3 are
	 * stored as 1 and 4, with count 5.
	 */
	@Override
	protected void load( DataInputStream inputStream, int entryCount, boolean readOnly ) throws DataException
	{
		try
		{
			initValueList( entryCount );
			int s = -1;
			for ( int i = 0; i < entryCount; i++ )
			{
				int l = readLen( inputStream, lenSize );
				if ( l <= 0)
					break;
				if ( maxLen < l )
					maxLen = l;
				s = s + l;
				if ( readOnly )
					l = s;
				Object v = readValue( inputStream, valueSize );
				if ( v != null && maxValue < Math.abs( ( (Integer) v ).intValue( ) ) )
					maxValue = Math.abs( ( (Integer) v ).intValue( ) );
				addEntry( l, v );
			}
			this.count =  s+1;
		}
		catch( Exception ioex )
		{
			throw new DataException( ioex.getLocalizedMessage(), ioex );
		}
	}
	
	@Override
	protected Object readValue( DataInputStream dis, short n ) throws IOException
	{
		byte flag = dis.readByte( );
		// Read even for a null, keeping the stream aligned on the next entry.
		byte[] raw = new byte[n-1];
		dis.read( raw );
		if ( isNULL( flag ) )
			return null;
		
		int v = PositiveIntegerUtil.getInt( raw );
		if ( isNegative(flag) )
		{
			v= -v;
		}
		return v;
	}

	/**
	 * maxValue is the widest magnitude, negative values included, and the value width always
	 * follows it, also while only 0 and null came.
	 */
	@Override
	protected void updateMaxValue( Object lv )
	{
		if ( lv != null && Math.abs( ((Integer)lv).intValue( ) ) > maxValue )
		{
			maxValue = Math.abs( ((Integer)lv).intValue( ) );
		}
		valueSize = getValueSize( maxValue );
	}

	/**
	 * Doubles the array when index reaches its end; a null is kept as Integer.MIN_VALUE, which
	 * getValueAt turns back into null.
	 */
	@Override
	protected void setValueAt( int index, Object v )
	{
		if ( index >= values.length )
		{
			resizeValueList( values.length*2 );
		}
		if ( v == null )
			values[index] = Integer.MIN_VALUE;
		else
			values[index] = ((Integer) v).intValue( );

	}

	@Override
	protected Object getValueAt( int index )
	{
		if ( values[index] == Integer.MIN_VALUE )
			return null;
		else
			return values[index];
	}
	
	private void initValueList( int numberOfValues )
	{
		values = new int[numberOfValues];
	}
	
	private void resizeValueList( int newCapacity )
	{
		if ( newCapacity <= values.length )
			return;
		int[] v = values;
		values = new int[newCapacity];
		System.arraycopy( v, 0, values, 0, v.length );
	}
	
	@Override
	protected void checkData( Object value ) throws DataException
	{
		//no need check
	}
	
	private boolean isSameValue( Integer v1, Integer v2 )
	{
		if ( v1 == v2 )
			return true;
		if ( v1 != null && v2 != null &&
				v1.equals( v2 ) )
		{
			return true;
		}
		return false;
	}
	
	/**
	 * The width is the flag byte plus the encoded length of the magnitude; a null takes 2.
	 */
	private short getValueSize( Integer value )
	{
		if ( value == null )
			return 2;
		int v = value.intValue( );
		if ( v < 0)
			v = -v;
		return (short)(PositiveIntegerUtil.getEncodeLength( v )+1);
	}
	
	/**
	 * A true answer may already widen lenSize or valueSize for the value about to be added; an
	 * empty block always has room.
	 */
	@Override
	public boolean hasRoom( Object value )
	{
		Integer intValue = value == null? null: (Integer)value;
		int entryCount = getEntriesCount( );
		if ( entryCount == 0 )
			return true;
		int lastIndex = entryCount-1;
		int lastLen = getLengthAt( lastIndex );
		Integer lastValue = getValueAt( lastIndex ) == null? null:(Integer)getValueAt( lastIndex );
		
		if ( isSameValue( lastValue, intValue ) )
		{
			// The same value grows the last run. It costs nothing while its length encodes in no
			// more bytes than maxLen; otherwise every entry is costed with the wider run-length
			// field.
			lastLen++;
			short lastLengthSize = PositiveIntegerUtil.getEncodeLength( lastLen );
			short maxLengthSize = PositiveIntegerUtil.getEncodeLength( maxLen );
			if ( lastLengthSize <= maxLengthSize )
			{
				return true;
			}
			else
			{
				int bytesUsed = calculateSpaceUsage( lastLen, getValueSize( maxValue ), entryCount );
				if ( bytesUsed <= blockSize )
				{
					this.lenSize = lastLengthSize;
					return true;
				}
				else
					return false;
			}
		}
		else
		{
			// A new value adds an entry; if its width exceeds that of maxValue, every entry is
			// costed at the new width.
			entryCount +=1;			
			short intValueSize = getValueSize( intValue );
			short maxValueSize = getValueSize( maxValue );
			if ( intValueSize <= maxValueSize )
			{
				int bytesUsed = calculateSpaceUsage( maxLen, maxValueSize, entryCount );
				if ( bytesUsed <= blockSize )
				{
					return true;
				}
				else 
					return false;
			}
			else
			{
				int bytesUsed = calculateSpaceUsage( maxLen, intValueSize, entryCount );
				if ( bytesUsed <= blockSize )
				{
					this.valueSize = intValueSize;
					return true;
				}
				else 
					return false;
			}
		}
		
	}
	
	/**
	 * Every entry takes the widest run length and value width: a run length encoding in 1 byte,
	 * width 4 and 100 entries use 500 bytes.
	 */
	private int calculateSpaceUsage( int maxRunLength, int maxValueSize, int entryCount )
	{
		return (PositiveIntegerUtil.getEncodeLength( maxRunLength ) + maxValueSize)*entryCount;
	}
	

}
