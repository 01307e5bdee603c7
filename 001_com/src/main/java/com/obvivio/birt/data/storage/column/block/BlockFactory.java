/*
 * Maps a column's block type code to the concrete block, descriptor and dictionary classes, so
 * callers pick an encoding once and then work only through the interfaces. Metadata is created for
 * writing or loaded from the column's stream, and its getBlockType drives the block, descriptor
 * and needPrepareUpdate switches, while the dictionary methods take the type code as an argument.
 * Three types are handled everywhere: run-length, raw and run-length integer. Any other code
 * raises IllegalArgumentException, except AUTO_DETECT, which only createDictionary accepts.
 */
package com.obvivio.birt.data.storage.column.block;

import com.obvivio.birt.data.storage.column.block.impl.BlockMetadata;
import com.obvivio.birt.data.storage.column.block.impl.Dictionary;
import com.obvivio.birt.data.storage.column.block.impl.DummyDictionary;
import com.obvivio.birt.data.storage.column.block.impl.MemoryBasedDictionary;
import com.obvivio.birt.data.storage.column.block.impl.RLEBlock;
import com.obvivio.birt.data.storage.column.block.impl.RLEBlockDescriptor;
import com.obvivio.birt.data.storage.column.block.impl.RLEIntegerBlock;
import com.obvivio.birt.data.storage.column.block.impl.RLEIntegerBlockDescriptor;
import com.obvivio.birt.data.storage.column.block.impl.RawBlock;
import com.obvivio.birt.data.storage.column.block.impl.RawBlockDescriptor;

import java.io.DataInputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;

public class BlockFactory
{

	/**
	 * AUTO_DETECT has a branch only in createDictionary; every other switch here rejects it as an
	 * invalid block type.
	 */
	public static final short AUTO_DETECT = 0;
	public static final short RUN_LENGTH_ENCODING = 1;
	public static final short RAW_NO_ENCODING = 2;
	public static final short RUN_LENGTH_RAW_INTEGER = 3;
	
	public static final int DEFAULT_BLOCK_SIZE = 4096;
	public static final short DEFAULT_BLOCK_TYPE = RUN_LENGTH_ENCODING;
	
	/**
	 * Builds an empty block for writing; only the raw block takes version.
	 */
	public static IBlock createBlock( IBlockMetadata metadata, int blockId,
			int version )
	{
		// The type is taken from the metadata, so metadata has to be created or loaded before any
		// block is built.
		switch ( metadata.getBlockType( ) )
		{
			case RUN_LENGTH_ENCODING:
				return new RLEBlock( metadata, blockId );
			case RAW_NO_ENCODING:
				return new RawBlock( metadata, blockId, version );
			case RUN_LENGTH_RAW_INTEGER:
				return new RLEIntegerBlock( metadata, blockId );
			default:
				throw new IllegalArgumentException( "Invalid block type: "
						+ metadata.getBlockType( ) );
		}
	}

	public static IBlock getBlock( IBlockMetadata metadata,
			DataInputStream istream, int blockId, int blockSize,
			int version ) throws DataException
	{
		// Reading without update: forUpdate is passed as false.
		return getBlock( metadata, istream, blockId, blockSize, version,
				false );
	}

	/**
	 * Rebuilds a stored block from istream; blockSize and forUpdate go unchanged to the
	 * constructor, and version reaches only the raw block.
	 */
	public static IBlock getBlock( IBlockMetadata metadata,
			DataInputStream istream, int blockId, int blockSize,
			int version, boolean forUpdate ) throws DataException
	{
		switch ( metadata.getBlockType( ) )
		{
			case RUN_LENGTH_ENCODING:
				return new RLEBlock( metadata, istream, blockId,
						blockSize, forUpdate );
			case RAW_NO_ENCODING:
				return new RawBlock( metadata, istream, blockId,
						blockSize, version, forUpdate );
			case RUN_LENGTH_RAW_INTEGER:
				return new RLEIntegerBlock( metadata, istream, blockId,
						blockSize, forUpdate );
			default:
				throw new IllegalArgumentException( "Invalid block type: "
						+ metadata.getBlockType( ) );
		}
	}

	/**
	 * Metadata for writing: the BlockMetadata constructor opens the column's metadata output
	 * stream at once.
	 */
	public static IBlockMetadata createBlockMetadata( StreamManager streamMgr,
			String name, short blockType, int blockSize, Class<?> datatype )
			throws DataException
	{
		return new BlockMetadata( streamMgr, name, blockType, blockSize,
				datatype );
	}

	/**
	 * Metadata for reading: the header and block index are loaded from the column's existing
	 * metadata stream during construction.
	 */
	public static IBlockMetadata getBlockMetadata( StreamManager streamMgr,
			String name, Class<?> datatype ) throws DataException
	{
		return new BlockMetadata( streamMgr, name, datatype );
	}

	/**
	 * BlockMetadata calls this while loading its header, after blockType has been read, so the
	 * switch sees the stored type.
	 */
	public static IBlockDescriptor getBlockDescriptor( IBlockMetadata metadata,
			byte[] desc ) throws DataException
	{
		switch ( metadata.getBlockType( ) )
		{
			case RUN_LENGTH_ENCODING:
				return new RLEBlockDescriptor( desc );
			case RAW_NO_ENCODING:
				return new RawBlockDescriptor( desc );
			case RUN_LENGTH_RAW_INTEGER:
				return new RLEIntegerBlockDescriptor( desc );
			default:
				throw new IllegalArgumentException( "Invalid block type: "
						+ metadata.getBlockType( ) );
		}
	}

	public static IBlockDescriptor createBlockDesciptor( IBlockMetadata metadata )
			throws DataException
	{
		// Passes null, which the overload below replaces with an empty map.
		return createBlockDesciptor( metadata, null );
	}

	public static IBlockDescriptor createBlockDesciptor( IBlockMetadata metadata,
			Map<String, Object> params ) throws DataException
	{
		// A null map is swapped for an empty one, so each descriptor constructor always receives a
		// map.
		if( params == null )
			params = new HashMap<String, Object>( );
		switch ( metadata.getBlockType( ) )
		{
			case RUN_LENGTH_ENCODING:
				return new RLEBlockDescriptor( params );
			case RAW_NO_ENCODING:
				return new RawBlockDescriptor( params );
			case RUN_LENGTH_RAW_INTEGER:
				return new RLEIntegerBlockDescriptor( params );
			default:
				throw new IllegalArgumentException( "Invalid block type: "
						+ metadata.getBlockType( ) );
		}
	}

	public static IDictionary createDictionary( StreamManager streamMgr,
			String name, Class<?> datatype, int cacheSize, short blockType )
			throws DataException
	{
		// Switches on the blockType argument, not on metadata, since dictionaries are made
		// alongside the metadata rather than from it.
		switch ( blockType )
		{
			// AUTO_DETECT gets an encoding dictionary in MODE_ENCODE, and run-length gets one in
			// MODE_ENCODE_PERSIST; both use the given cache size.
			case AUTO_DETECT :
				return new Dictionary( streamMgr, name, datatype,
						IDictionary.MODE_ENCODE, cacheSize );
			case RUN_LENGTH_ENCODING :
				return new Dictionary( streamMgr, name, datatype,
						IDictionary.MODE_ENCODE_PERSIST, cacheSize );
			// Raw and run-length integer columns share a DummyDictionary in both createDictionary
			// and getDictionary.
			case RAW_NO_ENCODING:
			case RUN_LENGTH_RAW_INTEGER:
				return new DummyDictionary( );
			default :
				throw new IllegalArgumentException( "Invalid block type: "
						+ blockType );
		}
	}

	public static IDictionary getDictionary( StreamManager streamMgr, String name,
			Class<?> datatype, int entriesCount, short blockType )
			throws DataException
	{
		// Reading side: run-length columns get a memory-based dictionary in MODE_DECODE sized by
		// entriesCount, and AUTO_DETECT is rejected here.
		switch ( blockType )
		{
			case RUN_LENGTH_ENCODING :
				return new MemoryBasedDictionary( streamMgr, name, datatype,
						IDictionary.MODE_DECODE, entriesCount );
			case RAW_NO_ENCODING:
			case RUN_LENGTH_RAW_INTEGER:
				return new DummyDictionary( );
			default :
				throw new IllegalArgumentException( "Invalid block type: "
						+ blockType );
		}
	}
	
	/**
	 * True only for run-length columns whose last block has a descriptor value size other than 4,
	 * e.g. size 2 gives true and size 4 gives false; the last block index is getBlockCount() - 1,
	 * and the descriptor must be an RLEBlockDescriptor.
	 */
	public static boolean needPrepareUpdate( IBlockMetadata metadata )
	{
		switch ( metadata.getBlockType( ) )
		{
			case RUN_LENGTH_ENCODING:
				if( ( ( RLEBlockDescriptor ) metadata.getBlockDesc( ) ).getValueSize( metadata.getBlockCount( ) - 1 )
						== 4 )
					return false;
				else
					return true;
			case RAW_NO_ENCODING:
				return false;
			case RUN_LENGTH_RAW_INTEGER:
				return false; // RLEIntegerBlock do not need this translation at
								// all.
			default:
				throw new IllegalArgumentException( "Invalid block type: "
						+ metadata.getBlockType() );
		}
	}
}
