/*
 * Keeps a column's block header and a row-range index of its blocks, and persists both to the
 * column's "/blockMetadata" stream. The five-argument constructor opens the output stream for
 * writing, and the three-argument one reads header then index from the base-scope input stream.
 * While writing, setBlockIndex appends an entry or replaces the last one. getEntryInfo turns a row
 * number into a block id and offset, caching the block it found. close rewrites header and index
 * from offset 0 and releases the streams.
 */
package com.obvivio.birt.data.storage.column.block.impl;

import com.obvivio.birt.data.storage.column.block.BlockFactory;
import com.obvivio.birt.data.storage.column.block.IBlockDescriptor;
import com.obvivio.birt.data.storage.column.block.IBlockMetadata;
import com.obvivio.birt.data.storage.column.block.IEntryInfo;
import com.obvivio.birt.data.storage.column.util.BinarySearchUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.eclipse.birt.core.archive.RAInputStream;
import org.eclipse.birt.core.archive.RAOutputStream;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;

/**
 * Default Metadata implementation of IBlockMetadata.
 * Have type in metadata.
 * 
 * metadata structure in file stream:
 * 
 * type:short, size:4, blockcount:4, lastblocksize:4,entriesCount:4, data_desc length:4, data_desc:variable
 * 
 * block stream structure in file:
 * number, number, number, number
 */
public class BlockMetadata implements IBlockMetadata
{

	protected static final long BLOCK_TYPE_OFFSET = 0;
	protected static final long BLOCK_SIZE_OFFSET = 2;
	protected static final long BLOCK_COUNT_OFFSET = 4;
	protected static final int HEAD_SIZE = 2 + 4 * 3;

	protected short blockType;
	protected int blockSize;
	protected int blockCount;
	protected int lastBlockSize;
	protected int entriesCount;
	protected RAOutputStream ostream;
	protected RAInputStream istream;
	protected DataInputStream distream;
	protected DataOutputStream dostream;
	/**
	 * Index entry found by the latest getEntryInfo; lookups try it and its neighbours before a
	 * binary search, and it is cleared when the last entry is replaced.
	 */
	protected BlockIndex lastAccessed;
	/**
	 * Ordered by ascending endId; only the first indexPos slots are valid. It starts at 100 slots
	 * when writing and holds exactly blockCount when loaded.
	 */
	protected BlockIndex[] blockIndexs;
	/**
	 * Number of valid index entries, so the last block's id is indexPos - 1.
	 */
	protected int indexPos;
	protected IBlockDescriptor blockDesc;
	/**
	 * Highest row id covered so far; -1 before any block, which makes every lookup fail
	 * checkRange.
	 */
	protected int maxIndex = -1;
	protected transient Class<?> datatype;
	private StreamManager streamMgr;
	private String name;
	/**
	 * Set only by setLastBlockSize; it makes close save metadata that was opened for reading.
	 */
	private boolean changed;

	public BlockMetadata( StreamManager streamMgr, String name,
			short blockType, int blockSize, Class<?> datatype )
			throws DataException
	{
		this.streamMgr = streamMgr;
		this.name = name;
		this.datatype = datatype;
		this.blockType = blockType;
		this.blockSize = blockSize;
		// Initial capacity; addBlockIndex doubles it when full.
		this.blockIndexs = new BlockIndex[100];
		// Opening the output stream here leaves ostream non-null, so close always saves metadata
		// built by this constructor.
		getDataOutputStream( );
	}

	private DataOutputStream getDataOutputStream( ) throws DataException
	{
		if ( dostream == null )
		{
			dostream = new DataOutputStream( new BufferedOutputStream(
					getRAOutputStream( ) ) );

		}
		return dostream;
	}

	private RAOutputStream getRAOutputStream( ) throws DataException
	{
		if ( ostream == null )
		{
			// Writing uses SELF_SCOPE, whereas the reading constructor opens BASE_SCOPE.
			ostream = (RAOutputStream) streamMgr.getOutStream( DataEngineContext.DATASET_DATA_STREAM, StreamManager.ROOT_STREAM, StreamManager.SELF_SCOPE,
					name + "/blockMetadata" );
		}
		return ostream;
	}

	public BlockMetadata( StreamManager streamMgr, String name,
			Class<?> datatype ) throws DataException
	{
		this.streamMgr = streamMgr;
		this.name = name;
		this.datatype = datatype;
		this.istream = streamMgr.getInStream( DataEngineContext.DATASET_DATA_STREAM, StreamManager.ROOT_STREAM, StreamManager.BASE_SCOPE,
				name + "/blockMetadata" );
		load( );
	}

	public void setBlockCount( int count )
	{
		this.blockCount = count;
	}

	public void setBlockType( short blockType )
	{
		this.blockType = blockType;
	}

	public void setLastBlockSize( int lastBlockSize )
	{
		changed = true;
		this.lastBlockSize = lastBlockSize;
	}

	public int getLastBlockSize( )
	{
		return lastBlockSize;
	}

	public void setBlockSize( int size )
	{
		blockSize = size;
	}

	public int getBlockSize( )
	{
		return blockSize;
	}

	public int getBlockCount( )
	{
		return blockCount;
	}

	public short getBlockType( )
	{
		return blockType;
	}

	public void setBlockDesc( IBlockDescriptor desc )
	{
		this.blockDesc = desc;
	}

	public IBlockDescriptor getBlockDesc( )
	{
		return this.blockDesc;
	}

	private void load( ) throws DataException
	{
		try
		{
			// Reads from offset 0 in the same order save writes: header first, then index.
			istream.seek( 0 );
			distream = new DataInputStream( new BufferedInputStream( istream ) );
			loadHeader( distream );
			loadIndex( distream );
		}
		catch ( IOException ioex )
		{
			throw new DataException( ioex.getLocalizedMessage( ), ioex );
		}
	}

	private void loadHeader( DataInputStream dis ) throws DataException
	{
		try
		{
			blockType = dis.readShort( );
			blockSize = dis.readInt( );
			blockCount = dis.readInt( );
			lastBlockSize = dis.readInt( );
			entriesCount = dis.readInt( );
			int blockDescLength = dis.readInt( );
			byte[] desc = new byte[blockDescLength];
			dis.read( desc );
			// blockType was read at the top of the header, so the factory can choose the
			// descriptor class.
			blockDesc = BlockFactory.getBlockDescriptor( this, desc );
		}
		catch ( IOException ex )
		{
			throw new DataException( ex.getLocalizedMessage( ), ex );
		}
	}

	private void loadIndex( DataInputStream dis ) throws IOException
	{
		// With no blocks the array is left as it was, null for a loaded column; getCount,
		// getBlockEntriesCount and getBlockIndex check for that.
		if ( blockCount <= 0 )
			return;
		this.blockIndexs = new BlockIndex[blockCount];
		indexPos = 0;
		int maxRowId = 0;
		for ( int i = 0; i < blockCount; i++ )
		{
			maxRowId = dis.readInt( );
			int entriesCount = dis.readInt( );
			// Only each block's end row is stored, and the start is rebuilt as the previous end +
			// 1. For example, ends 99 and 199 give blocks [0,99] and [100,199], and maxIndex
			// finishes at 199.
			blockIndexs[i] = new BlockIndex( i, maxIndex + 1, maxRowId,
					entriesCount );
			maxIndex = blockIndexs[i].getEndId( );
			indexPos++;
		}
	}

	private void save( ) throws DataException
	{
		try
		{
			// Seeking to 0 makes each save overwrite the earlier header and index rather than
			// append.
			getRAOutputStream( ).seek( 0 );
			saveHeader( getDataOutputStream( ) );
			saveIndex( getDataOutputStream( ) );
		}
		catch ( IOException ex )
		{
			throw new DataException( ex.getLocalizedMessage( ), ex );
		}
	}

	private void saveHeader( DataOutputStream dos ) throws DataException
	{
		try
		{
			dos.writeShort( blockType );
			dos.writeInt( blockSize );
			dos.writeInt( blockCount );
			dos.writeInt( lastBlockSize );
			dos.writeInt( entriesCount );
			// blockDesc has to be set before close, because the header writes its bytes and
			// length.
			byte[] desc = blockDesc.getBytes( );
			dos.writeInt( desc.length );
			dos.write( desc );
			dos.flush( );
		}
		catch ( IOException ex )
		{
			throw new DataException( ex.getLocalizedMessage( ), ex );
		}
	}

	private void saveIndex( DataOutputStream dos ) throws IOException
	{
		// Writes the first indexPos entries as endId/entriesCount int pairs, the layout loadIndex
		// reads back.
		for ( int i = 0; i < indexPos; i++ )
		{
			dos.writeInt( blockIndexs[i].getEndId( ) );
			dos.writeInt( blockIndexs[i].getEntriesCount( ) );
		}
	}

	public void close( ) throws DataException
	{
		try
		{
			// Loaded metadata has no output stream, so it is saved only after setLastBlockSize;
			// save then opens the stream through getRAOutputStream.
			if( changed || ostream != null )
			{
				save( );
				dostream.flush( );
				ostream.close( );
			}
			dostream = null;
			ostream = null;
			if ( istream != null )
				istream.close( );
			istream = null;
		}
		catch ( IOException ex )
		{
			throw new DataException( ex.getLocalizedMessage( ), ex );
		}
	}

	public IEntryInfo getEntryInfo( int index )
	{
		checkRange( index );
		// Fast path: the row is in the cached block, so its offset is index - startId.
		if ( lastAccessed != null && lastAccessed.contains( index ) )
			return new EntryInfo( lastAccessed.getBlockId( ), index
					- lastAccessed.getStartId( ),
					lastAccessed.getBlockId( ) == indexPos - 1 );
		int bId = 0;
		// Forward access: first try the next block, then search only the blocks after the cached
		// one.
		if ( lastAccessed != null && lastAccessed.getEndId( ) < index )
		{
			int nextId = lastAccessed.getBlockId( ) + 1;
			// try next block first.
			if ( nextId < indexPos && blockIndexs[nextId].contains( index ) )
				bId = nextId;
			else
				bId = BinarySearchUtil.binarySearch( blockIndexs,
						lastAccessed.getBlockId( ) + 1, indexPos - 1,
						new BlockIndex( -1, -1, index, -1 ) );
		}
		else if ( lastAccessed != null && lastAccessed.getStartId( ) > index )
		{
			// Backward access mirrors the forward case: first try the previous block, then search
			// the blocks before the cached one.
			int previousId = lastAccessed.getBlockId( ) - 1;
			// try previous block first.
			if ( previousId >= 0
					&& previousId < indexPos
					&& blockIndexs[previousId].contains( index ) )
				bId = previousId;
			else
				bId = BinarySearchUtil.binarySearch( blockIndexs, 0,
						lastAccessed.getBlockId( ) - 1,
						new BlockIndex( -1, -1, index, -1 ) );
		}
		else
			bId = BinarySearchUtil.binarySearch( blockIndexs, 0, indexPos - 1,
					new BlockIndex( -1, -1, index, -1 ) );
		// A negative search result is converted with -(bId + 1); for example -2 becomes block 1.
		if ( bId < 0 )
			bId = -( bId + 1 );
		lastAccessed = blockIndexs[bId];
		int position = 0;
		// Block 0 starts at row 0. Other blocks count from the previous block's end, e.g. previous
		// end 99 and row 150 give position 50.
		if ( bId == 0 )
			position = index;
		else
			position = index - blockIndexs[bId - 1].getEndId( ) - 1;
		return new EntryInfo( bId, position, bId == indexPos - 1 );
	}

	/**
	 * Only the upper bound is checked; maxIndex is the last block's end, -1 with no blocks.
	 */
	private void checkRange( int index )
	{
		// Negative indexes are not checked here.
		if ( index > maxIndex )
			throw new IndexOutOfBoundsException( "Index: " + index + ", Max: "
					+ maxIndex );
	}

	public int getCount( )
	{
		// Rows run from 0 to the last block's end, so an end of 199 means 200 rows.
		if ( blockIndexs == null || indexPos == 0 )
			return 0;
		else
			return blockIndexs[indexPos - 1].getEndId( ) + 1;
	}

	private void addBlockIndex( int maxIdInBlock, int entriesCount )
	{
		// Doubling keeps appends amortised constant time; old entries keep their positions.
		if ( indexPos >= blockIndexs.length )
		{
			BlockIndex[] old = blockIndexs;
			blockIndexs = new BlockIndex[old.length * 2];
			System.arraycopy( old, 0, blockIndexs, 0, old.length );
		}
		// The new block starts right after maxIndex, the end of the block before it.
		blockIndexs[indexPos] = new BlockIndex( indexPos, maxIndex + 1,
				maxIdInBlock, entriesCount );
		// maxIndex advances so the next block starts after this one.
		maxIndex = maxIdInBlock;
		indexPos++;
	}

	/**
	 * A replaced last block's entries are counted once.
	 */
	public void setBlockIndex(int blockId, int maxIdInBlock, int entriesCount ) throws DataException
	{
		// Only the last block may be rewritten; a smaller id throws, and a larger one appends an
		// entry whose id is indexPos, whatever blockId was passed.
		if ( blockId == indexPos - 1 )
		{
			// Example: the old last block had 10 entries and the new one has 12, so after the add
			// at the end the total rises by 2.
			this.entriesCount -= blockIndexs[blockId].getEntriesCount( );
			blockIndexs[blockId] = new BlockIndex( blockId,
					blockIndexs[blockId].getStartId( ), maxIdInBlock, entriesCount );
			maxIndex = maxIdInBlock;
			// The replaced entry may be the cached one, whose end is now out of date.
			lastAccessed = null;
		}
		else if ( blockId < indexPos - 1 )
			throw new DataException( "Cannot update block " + blockId );
		else
			addBlockIndex( maxIdInBlock, entriesCount );
		this.entriesCount += entriesCount;
	}

	public boolean isLastBlock( int blockId )
	{
		return blockId == indexPos - 1;
	}

	public Class<?> getDataType( )
	{
		return datatype;
	}

	public int getBlockEntriesCount( int blockId )
	{
		// Null only for a loaded column with no blocks.
		if ( blockIndexs == null )
			return 0;
		else
			return blockIndexs[blockId].getEntriesCount( );
	}

	public int getEntriesCount( )
	{
		return this.entriesCount;
	}

	public BlockIndex getBlockIndex( int blockId )
	{
		if ( blockIndexs == null )
			return null;
		else
			return blockIndexs[blockId];
	}

	/**
	 * Returns the internal array itself, including unused slots past the valid entries.
	 */
	public BlockIndex[] getBlockIndex( )
	{
		return blockIndexs;
	}

}
