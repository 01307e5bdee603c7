/*
 * Writes one column as a series of blocks on the column's block stream, recording in the metadata
 * which rows each block holds. Each value becomes a code, either added to a dictionary the writer
 * created itself or looked up in one it was given. Codes fill the current block until it has no
 * room; then that block is written out and a new one is started. The reader-based constructor
 * reopens a written column by taking the reader's final block and rewriting it in place, so
 * further puts append. close writes the last block and records the block count and the last block
 * size.
 */
package com.obvivio.birt.data.storage.column.impl;

import com.obvivio.birt.data.storage.column.IValueWriter;
import com.obvivio.birt.data.storage.column.block.BlockFactory;
import com.obvivio.birt.data.storage.column.block.IBlock;
import com.obvivio.birt.data.storage.column.block.IBlockMetadata;
import com.obvivio.birt.data.storage.column.block.IDictionary;
import com.obvivio.birt.data.storage.column.block.impl.DummyDictionary;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.eclipse.birt.core.archive.RAOutputStream;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;

public class BlockWriter implements IValueWriter
{
	private IDictionary dict;
	private IBlockMetadata metadata;
	private StreamManager streamMgr;
	private String name;
	private Class<?> datatype;
	private IBlock block;
	private int rowCount;
	private int blockCount;
	private RAOutputStream blockStream;
	private DataOutputStream dos;
	/**
	 * True only when no dictionary was supplied. Then put adds each value to the writer's own
	 * dictionary; otherwise it only looks codes up.
	 */
	private boolean encoding;
	private Mode mode;
	
	public BlockWriter( StreamManager manager, String fieldName,
			Class<?> dataType ) throws DataException 
	{
		this( manager, fieldName, dataType, null, null );
	}
	
	public BlockWriter( StreamManager manager,
			String fieldName, Class<?> dataType, IDictionary dictionary, IBlockMetadata meta ) throws DataException
	{
		this.streamMgr = manager;
		this.name = fieldName;
		this.datatype = dataType;
		this.encoding = dictionary == null;
		this.metadata = meta == null ? BlockFactory.createBlockMetadata( this.streamMgr,
				this.name,
				BlockFactory.DEFAULT_BLOCK_TYPE,
				BlockFactory.DEFAULT_BLOCK_SIZE,
				this.datatype ) : meta;
		// A supplied metadata keeps its descriptor, such as the run-length one AutoWriter sets. A
		// default descriptor is added only when none exists.
		if ( metadata.getBlockDesc( ) == null )
		{
			metadata.setBlockDesc( BlockFactory.createBlockDesciptor( metadata ) );
		}
		this.dict = dictionary == null ? BlockFactory.createDictionary( this.streamMgr,
				this.name,
				this.datatype,
				0,
				this.metadata.getBlockType( ) ) : dictionary ;		
		this.blockStream = (RAOutputStream)streamMgr.getOutStream( DataEngineContext.DATASET_DATA_STREAM,
				StreamManager.ROOT_STREAM,
				StreamManager.SELF_SCOPE,
				this.name + "/block" );

		dos = new DataOutputStream( new BufferedOutputStream( blockStream ) );
		mode = Mode.PERSIST;
	}
	
	public BlockWriter( BlockReader reader ) throws DataException
	{
		this( reader.streamMgr, reader.name, reader.datatype, reader.dict, reader.metadata );
		// Continues the block the reader loaded, which requires seekToEnd to have run on the
		// reader first.
		this.block = reader.block;
		this.blockCount = this.metadata.getBlockCount( );
		// Rows of the reopened block are left out because saveBlock adds that block's count back
		// when it is written.
		this.rowCount = this.metadata.getCount( ) - this.block.getCount( );
		this.dict = new DummyDictionary( );
		try
		{
			// Positions the stream at the start of the last block, block 4 when blockCount is 5,
			// so that block is overwritten rather than written a second time.
			this.blockStream.seek( reader.getBlockPosition( this.blockCount - 1 ) );
		}
		catch ( IOException e )
		{
			throw new DataException( e.getLocalizedMessage( ) );
		}
		// Because a block is present, this calls block.update with the DummyDictionary set just
		// above.
		setMode( Mode.PERSIST );
	}
	
	public void put( Object obj ) throws DataException
	{
		// The code is computed before the mode check, so in PREPARE_UPDATE a value still reaches
		// an owned dictionary but no block.
		Object code =  encoding ? encode( obj ) : dict.getCode( obj );
		if( mode == Mode.PREPARE_UPDATE  )
		{
			return;
		}
		if ( block == null )
		{
			createBlock( );
		}
		if ( block.hasRoom( code ) )
		{
			block.put( code );
		}
		else
		{
			saveBlock( block );
			// The full block is saved before the next one is created, so block ids stay
			// consecutive in stream order.
			createBlock( );
			block.put( code );
		}
	}

	private void createBlock( )
	{
		// Ids start at zero: the first block gets id 0, the second id 1.
		blockCount++;
		block = BlockFactory.createBlock( this.metadata,
				blockCount - 1,
				streamMgr.getVersion( ) );
	}

	private void saveBlock( IBlock block ) throws DataException
	{
		try
		{
			rowCount += block.getCount( );
			// The index stores the last row of each block, so blocks of 100 and 80 rows record 99
			// and 179.
			metadata.setBlockIndex( block.getId( ),
					rowCount - 1,
					block.getEntriesCount( ) );
			block.output( dos );
			if ( block.getId( ) == 0 )
			{
				// The size of block 0 becomes the stride the reader multiplies by block id.
				metadata.setBlockSize( block.getSize( ) );
			}
		}
		catch ( Exception ex )
		{
			throw new DataException( ex.getLocalizedMessage( ), ex );
		}
	}

	private Object encode( Object obj ) throws DataException
	{
		return dict.put( obj );
	}
	
	public void close( ) throws DataException
	{
		if ( block != null )
		{
			block.setLast( );
			saveBlock( block );
		}
		metadata.setBlockCount( blockCount );
		// If no block was ever created, block is null and the last size is recorded as zero.
		metadata.setLastBlockSize( blockCount == 0 ? 0 : block.getSize( ) );
		metadata.close( );
		dict.close( );
		try
		{
			dos.flush( );
			dos.close( );
			blockStream.close( );
		}
		catch ( IOException ex )
		{
			throw new DataException( ex.getLocalizedMessage( ), ex );
		}
		// Fields are cleared here, so the writer cannot be used again after close.
		block = null;
		blockStream = null;
		metadata = null;
		dict = null;
	}

	public Mode getMode( )
	{
		return this.mode;
	}

	public void setMode( Mode mode ) throws DataException
	{
		if( mode == Mode.PERSIST && block != null )
		{
			// Switching to PERSIST with an open block first lets that block update against the
			// current dictionary.
			block.update( this.dict );
		}
		this.mode = mode;
	}
	
}
