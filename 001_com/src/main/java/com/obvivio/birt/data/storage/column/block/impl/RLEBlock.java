package com.obvivio.birt.data.storage.column.block.impl;

import com.obvivio.birt.data.storage.column.block.IBlock;
import com.obvivio.birt.data.storage.column.block.IBlockMetadata;
import com.obvivio.birt.data.storage.column.block.IDictionary;
import com.obvivio.birt.data.storage.column.util.BinarySearchUtil;
import com.obvivio.birt.data.storage.column.util.PositiveIntegerUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.eclipse.birt.data.engine.core.DataException;

/**
 * Block that stores data using Run-length encoding algorithm. This is a simple
 * implementation.
 */

public class RLEBlock implements IBlock {
	/**
	 * Tailing bytes for empty block space.
	 */
	private final static byte[] TAILING_BYTES = new byte[4096];
	
	/**
	 * Bytes to encode length
	 */
	protected short lenSize;	
	
	/**
	 * Bytes to encode value
	 */
	protected short valueSize;

	/**
	 * In read-only mode these hold cumulative end indexes instead of run lengths, so get can
	 * binary search them.
	 */
	private int[] lens;
	
	protected int[] values;
	
	protected int maxLen;
	
	/**
	 * Max positive value.
	 */
	protected int maxValue;
	
	/**
	 * Values added
	 */
	protected int count;
	
	/**
	 * Read and write offset
	 */
	private int idx;
	
	/**
	 * Run length block descriptor
	 */
	private RLEBlockDescriptor desc;
	
	private int id;
	
	private boolean isLast;
	
	/**
	 * Block metadata
	 */
	private IBlockMetadata meta;
	
	/**
	 * Max bytes could be used to encode entry
	 */
	protected int blockSize;

	private BlockIndex blockIndex;

	/**
	 * Constructor using the block size of the metadata. It should be used for output.
	 * 
	 * @param metadata
	 * @param blockId
	 */
	public RLEBlock( IBlockMetadata metadata, int blockId ) {
		this( metadata, blockId, metadata.getBlockSize( ) );
	}

	private RLEBlock( IBlockMetadata metadata, int blockId, int size ) {
		this.id = blockId;
		this.desc = (RLEBlockDescriptor) metadata.getBlockDesc( );
		this.lenSize = desc.getRunLengthSize( id );
		this.valueSize = desc.getValueSize( id );
		this.count = 0;
		this.idx = -1;
		this.meta = metadata;
		this.blockSize = size;

		// A zero width from the descriptor (no stored entry size) is treated as one byte so the
		// division below is never by zero.
		lenSize = lenSize == 0 ? 1 : lenSize;
		valueSize = valueSize == 0 ? 1 : valueSize;
		maxValue = 0;
		maxLen = 0;

		// Make a conservative allocation for memory
		lens = new int[ blockSize / ( lenSize + valueSize ) ];
		values = new int[ blockSize / ( lenSize + valueSize ) ];
	}

	/**
	 * Constructor for known block size. It should be used in read context.
	 * @param metadata
	 * @param inputStream
	 * @param blockId
	 * @param blockSize
	 * @param forUpdate
	 * @throws DataException
	 */
	public RLEBlock( IBlockMetadata metadata, DataInputStream inputStream, int blockId, int blockSize, boolean forUpdate) throws DataException {
		this( metadata, blockId, blockSize );
		// The entry count is an upper bound; load stops early at a zero length, which is what
		// block padding reads as.
		int entryCount  = blockSize / desc.getEntrySize( id );
		load(inputStream, entryCount, !forUpdate);
		this.blockIndex = ((BlockMetadata)metadata).getBlockIndex(blockId);
	}

	/**
	 * @param inputStream
	 * @param entryCount
	 * @param readOnly
	 * @throws DataException 
	 */
	protected void load( DataInputStream inputStream, int entryCount, boolean readOnly ) throws DataException {
		try {
			// s tracks the index of the last row; starting at -1 makes runs 3 and 2 give ends 2
			// and 4 and a count of 5.
			int s = -1; 
			for ( int i = 0; i < entryCount; i++ ) {		
				int l = readLen( inputStream, lenSize );
				if( l <= 0 ) {
					break;
				}
				
				if( maxLen < l ) {
					maxLen = l;
				}				
				
				s += l;
				if(  readOnly ) {
					l = s;
				}
				int v = ( Integer ) readValue( inputStream, valueSize );
				
				if( maxValue < v ) {
					maxValue = v;
				}
				
				addEntry( l, v );
			}			
			this.count = s + 1;
		} catch ( Exception ioex ) {
			throw new DataException( ioex.getLocalizedMessage( ), ioex );
		}
	}

	/**
	 * @param length
	 * @param value
	 */
	protected void addEntry( int length, Object value ) {
		idx ++;
		setLengthAt( idx, length );
		setValueAt( idx, value );
	}

	/**
	 * @param index
	 * @param length
	 */
	protected void setLengthAt( int index, int length ) {
		// Arrays double when full, so entries can exceed the first estimate.
		if( index >= lens.length ) {
			int[] old = lens;			
			
			lens = new int[ lens.length * 2 ];
			System.arraycopy( old, 0, lens, 0, old.length );
		}		
		lens[index] = length;
	}
	
	protected void setValueAt( int index, Object value ) {
		if( index >= values.length ) {
			int[] old = values;			
			
			values = new int[ values.length * 2 ];
			System.arraycopy( old, 0, values, 0, old.length );
		}		
		values[index] = ( Integer ) value;
	}
	
	/**
	 * @param index
	 * @return
	 */
	protected int getLengthAt( int index ) {
		return lens[index];
	}
	
	protected Object getValueAt( int index ) {
		return values[index];
	}

	/**
	 * @param dis
	 * @param n
	 * @return
	 * @throws IOException
	 */
	protected int readLen( DataInputStream dis, short n ) throws IOException {
		return read(dis, n);
	}

	/**
	 * @param dis
	 * @param n
	 * @return
	 * @throws IOException
	 */
	protected Object readValue( DataInputStream dis, short n ) throws IOException {
		return read( dis, n );
	}

	/**
	 * @param dis
	 * @param n
	 * @return
	 * @throws IOException
	 */
	private int read( DataInputStream dis, short n ) throws IOException {
		byte[] b = new byte[n];
		// A short read leaves the rest of the buffer as zero bytes.
		dis.read( b );
		return PositiveIntegerUtil.getInt( b );
	}
	
	/**
	 * @param dos
	 * @param v
	 * @param byteWidth
	 * @throws DataException
	 */
	protected void writeLen( DataOutputStream dos, int v, short byteWidth ) throws DataException {
		write( dos, v, byteWidth );
	}

	/**
	 * @param dos
	 * @param v
	 * @param byteWidth
	 */
	protected void writeValue( DataOutputStream dos, Object v, short byteWidth ) throws DataException {
		write( dos, (Integer)v, byteWidth );		
	}

	/**
	 * @param dos
	 * @param v
	 * @param byteWidth
	 */
	private void write( DataOutputStream dos, int v, short byteWidth )  throws DataException {
		try {
			byte[] b = PositiveIntegerUtil.getBytes( v, byteWidth );
			dos.write( b );
		} catch ( IOException ex ) {
			throw new DataException( ex.getLocalizedMessage( ), ex );
		}
	}
	
	public int getId( ) {
		return id;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.obvivio.birt.data.storage.column.block.IBlock#getBytes()
	 */
	public byte[] getBytes( ) throws DataException {
		throw new UnsupportedOperationException( );
	}
	
	/**
	 * Calculate block bytes to hold the specified number runs. the worst case
	 * to use.
	 * @param maxRunLength
	 * @param maxValue
	 * @param entryCount
	 * @return
	 */
	private int calculateSpaceUsage( int maxRunLength, int maxValue, int entryCount ) {
		return ( PositiveIntegerUtil.getEncodeLength( maxRunLength ) + PositiveIntegerUtil
				.getEncodeLength( maxValue ) )
				* entryCount;
	}

	/**
	 * Return true if this block still has room for the value given.
	 * @param value
	 * @return
	 */
	public boolean hasRoom(Object value) {
		int intValue = (Integer) value;
		int entryCount = getEntriesCount( );
		// An empty block always accepts its first value.
		if( entryCount == 0 ) {
			return true;
		}
		
		int lastIndex = entryCount - 1;
		int lastLen = getLengthAt( lastIndex );
		int lastValue = (Integer)getValueAt( lastIndex );

		// Repeated case: only need to check length size
		if( lastValue == intValue ) {
			lastLen ++;
			// A longer run fits for free while its length needs no more bytes than the widest run
			// so far; otherwise every entry is recounted at the wider width.
			short lastLengthSize = PositiveIntegerUtil.getEncodeLength( lastLen );
			short maxLengthSize = PositiveIntegerUtil.getEncodeLength( maxLen );
			if( lastLengthSize <= maxLengthSize ) {
				return true;
			}
			
			// hasRoom may widen lenSize or valueSize as a side effect, so call it right before put
			// with the same value.
			int bytesUsed = calculateSpaceUsage( lastLen, maxValue, entryCount );
			if( bytesUsed <= blockSize ) {
				lenSize = lastLengthSize;
				return true;
			}
			return false;
		}
		
		// Different case: Increase count to check length size
		entryCount ++;
		
		// Only value size
		short intValueSize = PositiveIntegerUtil.getEncodeLength( intValue );
		short maxValueSize = PositiveIntegerUtil.getEncodeLength( maxValue );
		// A new run with a value no wider than the current maximum only adds one entry at the
		// current widths.
		if( intValueSize <= maxValueSize ) {
			int bytesUsed = calculateSpaceUsage( maxLen, maxValue, entryCount );
			if( bytesUsed <= blockSize ) {
				return true;
			}
			return false;
		}			
		
		// max value changed
		int bytesUsed = calculateSpaceUsage( maxLen, intValue, entryCount );
		if( bytesUsed <= blockSize  ) {
			valueSize = intValueSize;
			return true;
		}
		return false;
	}
	
	public void put(Object value) throws DataException {
		checkData( value );
		if ( isEmpty( ) ) {
			addNewEntry( value );
			return;
		}
		if ( isSameOfPrevious( value ) ) {
			updateLastEntry( );
		} else {
			addNewEntry( value );
		}
	}

	/**
	 * Return true if the given value is same of the last one.
	 * @param value
	 * @return
	 */
	protected boolean isSameOfPrevious( Object value ) {
		Object previous = getValueAt( this.idx );
		// This compares a boxed int from the values array with the given object, so equals decides
		// for any value outside the Integer cache.
		if( previous == value ) {
			return true;
		}
		if( previous == null ) {
			return false;
		}
		return previous.equals( value );
	}
	
	/**
	 * @param value
	 * @throws DataException
	 */
	protected void checkData( Object value ) throws DataException {
		int v = (Integer)value;
		if( v < 0 ) {
			throw new DataException( "Invalid encoded code: " + value );
		}	
	}

	/**
	 * @param value
	 */
	private void addNewEntry( Object value ) {
		int runLength = 1;
		addEntry( runLength, value );		
		count ++;
		updateMaxLength( runLength );
		updateMaxValue( value );
	}
	
	/**
	 * @param runLength
	 */
	protected void updateMaxLength( int runLength ) { 
		// Update max len size
		if( runLength > maxLen ) {
			maxLen = runLength;
			
			// Update byte length
			lenSize = PositiveIntegerUtil.getEncodeLength( runLength );
		}
	}	

	/**
	 * @param value
	 */
	protected void updateMaxValue( Object value ) {
		int intValue = (Integer) value;
		// Update max value size
		if( intValue > maxValue ) {
			maxValue = intValue;
			
			// Update byte length
			valueSize = PositiveIntegerUtil.getEncodeLength( intValue );
		}
	}	
	
	private void updateLastEntry( ) {
		int runLength = getLengthAt( idx ) + 1;
		setLengthAt( idx, runLength );
		
		// Update max len size
		if( runLength > maxLen ) {
			maxLen = runLength;
			lenSize = PositiveIntegerUtil.getEncodeLength( runLength );
		}
		count ++;
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvivio.birt.data.storage.column.block.IBlock#isEmpty()
	 */
	public boolean isEmpty( ) {
		return count <= 0;
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvivio.birt.data.storage.column.block.IBlock#getCount()
	 */
	public int getCount() {
		return count;
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvivio.birt.data.storage.column.block.IBlock#getSize()
	 */
	public int getSize( ) {
		if ( isLast ) {
			// The last block is stored unpadded, so its size is the bytes actually used; other
			// blocks fill the full block size.
			return ( idx + 1 ) * ( lenSize + valueSize );
		}
		return blockSize;
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvivio.birt.data.storage.column.block.IBlock#get(int)
	 */
	public Object get( int index ) {
		// The search is over run boundaries, so it gives the right run only when lens holds
		// cumulative ends, as after a read-only load.
		int eIndex = BinarySearchUtil.binarySearch( lens, 0, getEntriesCount( ) - 1, index );	
		if ( eIndex < 0 ) {
			eIndex = -( eIndex + 1 );
		}
		return getValueAt( eIndex );
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.obvivio.birt.data.storage.column.block.IBlock#getEntriesCount()
	 */
	public int getEntriesCount( ) {
		return idx + 1;
	}

	public void setLast( ) {
		isLast = true;
	}

	public boolean isLast( ) {
		return isLast;
	}

	/**
	 * Resets the block size to the metadata's block size and reallocates the
	 * in-memory length and value arrays to the number of entries that fit in it,
	 * keeping the entries held.
	 */	
	public void update( IDictionary dictionary ) throws DataException {
		// Change the block size.
		this.blockSize = meta.getBlockSize( );

		// Increase the memory block size.
		int maxCount = meta.getBlockSize( ) / ( this.valueSize + lenSize );

		int[] l = lens;
		lens = new int[ maxCount ];
		System.arraycopy( l, 0, lens, 0, getEntriesCount( ) );

		int[] v = values;
		values = new int[ maxCount ];
		System.arraycopy( v, 0, values, 0, getEntriesCount( ) );
	}

	public void output(DataOutputStream dos) throws DataException {
		if ( isEmpty( ) )
			return;

		for ( int i = 0; i <= idx; i++ ) {
			writeLen( dos, getLengthAt( i ), lenSize );
			writeValue( dos, getValueAt( i ), valueSize );
		}

		// Pad the remaining space of a block that is not the last one.
		int spareRoom = blockSize - ( lenSize + valueSize ) * ( idx + 1 );
		if ( !this.isLast && spareRoom > 0 ) {
			try {
				dos.write( TAILING_BYTES, 0, spareRoom );
			} catch ( IOException e ) {
				throw new DataException( e.getLocalizedMessage( ), e );
			}
		}

		// The widths used here are recorded so readers decode this block with the same byte sizes.
		desc.setEntrySize( id, lenSize, valueSize );
	}
	
	public int[] getLength( ) {
		int[] result = new int[idx + 1];
		System.arraycopy( lens, 0, result, 0, result.length );
		return result;
	}
	
	public int[] getValues( ) {
		int[] result = new int[idx + 1];
		System.arraycopy( values, 0, result, 0, result.length );
		return result;
	}

	public int getStartIndex( ) {
		// Only blocks built by the read constructor have an index; output blocks fail here when
		// assertions are enabled.
		assert blockIndex != null;
		return blockIndex.getStartId( );
	}

	public int getEndIndex( ) {
		assert blockIndex != null;
		return blockIndex.getEndId( );
	}
	
}
