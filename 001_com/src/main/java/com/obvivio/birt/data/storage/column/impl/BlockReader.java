/*
 * Reads the values of one column back from its block stream. The metadata maps a row index to a
 * block id and a position inside that block. The reader keeps a single loaded block and reloads
 * only when a requested row lies in another block, so reading rows in order loads each block once.
 * get turns the stored code into a value through the column dictionary, while getEntryValue
 * returns the code itself; seekToEnd loads the final block for update so a BlockWriter built from
 * this reader can continue it.
 */
package com.obvivio.birt.data.storage.column.impl;

import com.obvivio.birt.data.storage.column.IValueReader;
import com.obvivio.birt.data.storage.column.block.BlockFactory;
import com.obvivio.birt.data.storage.column.block.IBlock;
import com.obvivio.birt.data.storage.column.block.IBlockMetadata;
import com.obvivio.birt.data.storage.column.block.IDictionary;
import com.obvivio.birt.data.storage.column.block.IEntryInfo;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.eclipse.birt.core.archive.RAInputStream;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;

public class BlockReader implements IValueReader
{
	protected StreamManager streamMgr;
	protected String name;
	protected Class<?> datatype;
	private RAInputStream blockStream;
	protected IBlockMetadata metadata;
	protected IDictionary dict;
	protected int count;
	private DataInputStream dis;
	/**
	 * The one cached block, read directly by BlockWriter(BlockReader) to continue the open block.
	 */
	protected IBlock block;
	
	public BlockReader( StreamManager manager, String fieldName,
			Class<?> dataType ) throws DataException
	{
		this.streamMgr = manager;
		this.name = fieldName;
		this.datatype = dataType;
		this.blockStream = streamMgr.getInStream( DataEngineContext.DATASET_DATA_STREAM,
				StreamManager.ROOT_STREAM,
				StreamManager.SELF_SCOPE,
				this.name + "/block" );
		this.metadata = BlockFactory.getBlockMetadata( this.streamMgr,
				this.name,
				this.datatype );
		this.count = metadata.getCount( );
		this.dict = BlockFactory.getDictionary( this.streamMgr,
				this.name,
				this.datatype,
				0,
				metadata.getBlockType( ) );
	}

	public Object get( int index ) throws DataException
	{
		return dict.getValue( getEntryValue( index ) );
	}
	
	public IBlockMetadata getBlockMeta( )
	{
		return this.metadata;
	}
	
	public Object getEntryValue( int index ) throws DataException
	{
		checkRange( index );
		IEntryInfo entry = metadata.getEntryInfo( index );
		// The block is reloaded only when the id changes, so consecutive rows in one block do not
		// seek again.
		if( block == null || block.getId( ) != entry.getBlockId( ) )
		{
			loadBlock( entry );
		}
		return block.get( entry.getPosition( ) );
	}

	public IBlock getBlock( int index ) throws DataException
	{
		checkRange( index );
		IEntryInfo entry = metadata.getEntryInfo( index );
		if( block == null || block.getId( ) != entry.getBlockId( ) )
		{
			loadBlock( entry );
		}
		return block;
	}

	private IBlock loadBlock( IEntryInfo entry ) throws DataException
	{
		return loadBlock( entry, false );
	}

	private IBlock loadBlock( IEntryInfo entry, boolean forUpdate )
			throws DataException
	{
		try
		{
			int blockSize = metadata.getBlockSize( );
			// Blocks sit at a fixed stride of the metadata block size, so block 3 with size 4096
			// starts at byte 12288. Only the last block may be shorter.
			long offset = getBlockPosition( entry.getBlockId( ) );
			if( entry.isLastBlock( ) )
			{
				blockSize = metadata.getLastBlockSize( );
			}
			blockStream.seek( offset );
			// A fresh buffered stream is wrapped after each seek so no bytes buffered from an
			// earlier position are read.
			dis = new DataInputStream( new BufferedInputStream( blockStream ) );
			block = BlockFactory.getBlock( metadata,
					dis,
					entry.getBlockId( ),
					blockSize,
					streamMgr.getVersion( ),
					forUpdate );

		}
		catch ( IOException ioex )
		{
			throw new DataException( ioex.getLocalizedMessage( ), ioex );
		}
		return block;
	}

	protected long getBlockPosition( int blockId )
	{
		// The cast to long comes before the multiply so a large id times the block size does not
		// overflow int.
		return (long) blockId * metadata.getBlockSize( );
	}

	private void checkRange( int index )
	{
		// Valid indexes run from 0 to count-1.
		if ( index < count && index >= 0 )
		{
			return;
		}
		throw new IndexOutOfBoundsException( "Index: " + index + ", Size: "
				+ count );
	}

	public void close( ) throws DataException
	{
		try
		{
			// Stream, metadata and dictionary are closed in turn. An IOException from any of them
			// stops the rest and is rethrown wrapped.
			this.blockStream.close( );
			this.metadata.close( );
			this.dict.close( );
		}
		catch ( IOException ex )
		{
			throw new DataException( ex.getLocalizedMessage( ), ex );
		}
	}

	public int getCount( )
	{
		return this.count;
	}
	
	public void seekToEnd( ) throws DataException
	{
		// Loads, in update form, the block that holds the last row.
		IEntryInfo entry = metadata.getEntryInfo( metadata.getCount( ) - 1 );
		loadBlock( entry, true );
		// With one block or none, the block size is reset to the default, which is the stride
		// getBlockPosition and a continuing writer then use.
		if (metadata.getBlockCount( ) <= 1)
		{
			metadata.setBlockSize( BlockFactory.DEFAULT_BLOCK_SIZE );
		}
	}
}
