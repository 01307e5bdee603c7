/*
 * Maps the short storage-type codes declared in IColumnStoreMetadata to column value writers and
 * readers that work on streams of a StreamManager under a column name. For the three block codes,
 * the writer first builds block metadata through BlockFactory and attaches a block descriptor
 * built from a caller-supplied map. The plain, auto and compressed-string codes go straight to
 * their implementations. Readers take the same codes, except that AUTO has no reader case and is
 * rejected. A third entry point turns an existing reader back into a writer of the matching kind,
 * dispatching on the reader's runtime class.
 */
package com.obvivio.birt.data.storage.column;

import com.obvivio.birt.data.storage.column.block.BlockFactory;
import com.obvivio.birt.data.storage.column.block.IBlockMetadata;
import com.obvivio.birt.data.storage.column.impl.AutoWriter;
import com.obvivio.birt.data.storage.column.impl.BlockReader;
import com.obvivio.birt.data.storage.column.impl.BlockWriter;
import com.obvivio.birt.data.storage.column.impl.ColumnStoreMetadata;
import com.obvivio.birt.data.storage.column.impl.ValueReader;
import com.obvivio.birt.data.storage.column.impl.ValueWriter;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;

/**
 * Factory class to create various writer and reader for column store field
 * 
 */
public class ColumnStoreFactory
{

	/**
	 * create the ColumnWriter
	 * 
	 * @param columnDataType
	 * @param streamMgr
	 * @param name
	 * @param fieldType
	 * @param blockDescMap
	 * @return
	 * @throws DataException
	 */
	public static IValueWriter createWriter( short columnDataType,
			StreamManager streamMgr, String name, Class<?> fieldType, Map<String, Object> blockDescMap )
			throws DataException
	{
		// Each case returns, so only a code outside the six constants falls through to the
		// exception below; the case labels compile because interface fields are implicitly final
		// constants.
		switch ( columnDataType )
		{
			case IColumnStoreMetadata.NORMAL :
				return new ValueWriter( streamMgr, name, fieldType );
			case IColumnStoreMetadata.RAW_BLOCK :
			{
				// The three block types differ only in the short passed here: RAW_BLOCK passes 2,
				// RLE_INT_BLOCK 3 and RLE_ENCODE_BLOCK 1.
				IBlockMetadata metadata = BlockFactory.createBlockMetadata( streamMgr,
						name,
						BlockFactory.RAW_NO_ENCODING,
						BlockFactory.DEFAULT_BLOCK_SIZE,
						fieldType );
				// The descriptor is built from the metadata it will belong to plus the caller's
				// map, and is set before the metadata is handed to the BlockWriter.
				metadata.setBlockDesc( BlockFactory.createBlockDesciptor( metadata, blockDescMap ));
				
				return new BlockWriter( streamMgr, name, fieldType, null, metadata );
			}
			case IColumnStoreMetadata.RLE_INT_BLOCK :
			{
				IBlockMetadata metadata = BlockFactory.createBlockMetadata( streamMgr,
						name,
						BlockFactory.RUN_LENGTH_RAW_INTEGER,
						BlockFactory.DEFAULT_BLOCK_SIZE,
						fieldType );
				metadata.setBlockDesc( BlockFactory.createBlockDesciptor( metadata, blockDescMap ));
				
				return new BlockWriter( streamMgr, name, fieldType, null, metadata );
			}
			case IColumnStoreMetadata.RLE_ENCODE_BLOCK :
			{
				IBlockMetadata metadata = BlockFactory.createBlockMetadata( streamMgr,
						name,
						BlockFactory.RUN_LENGTH_ENCODING,
						BlockFactory.DEFAULT_BLOCK_SIZE,
						fieldType );
				metadata.setBlockDesc( BlockFactory.createBlockDesciptor( metadata, blockDescMap ));
				
				return new BlockWriter( streamMgr, name, fieldType, null, metadata );
			}
			case IColumnStoreMetadata.AUTO :
				// AutoWriter is handed the descriptor map itself and no block metadata is built
				// for it here.
				return new AutoWriter( streamMgr, name, fieldType, blockDescMap );
			case IColumnStoreMetadata.STRING_COMPRESS :
				// Field type and descriptor map are not passed on; the compressed writer stores
				// each non-null value as its toString() split on spaces.
				return new CompressedStringValueWriter( streamMgr, name );
		}

		throw new IllegalArgumentException( "Invalid storage type: "
				+ columnDataType );
	}

	/**
	 * create the ColumnWriter
	 * 
	 * @param columnDataType
	 * @param streamMgr
	 * @param name
	 * @param fieldType
	 * @return
	 * @throws DataException
	 */
	public static IValueWriter createWriter( short columnDataType,
			StreamManager streamMgr, String name, Class<?> fieldType )
			throws DataException
	{
		// Supplies an empty raw HashMap, so block descriptors are created with no caller entries.
		return ColumnStoreFactory.createWriter( columnDataType,
				streamMgr,
				name,
				fieldType,
				new HashMap());
	}

	public static IColumnStoreMetadata createMetadata( StreamManager streamMgr, int size ) throws DataException
	{
		return new ColumnStoreMetadata( streamMgr, size );
	}

	public static IColumnStoreMetadata getMetadata( StreamManager streamMgr ) throws DataException
	{
		return new ColumnStoreMetadata( streamMgr );
	}

	public static IValueReader createReader( short columnDataType,
			StreamManager streamMgr, String name, Class<?> fieldType )
			throws DataException
	{
		// Defaults isDMReader to false, so a compressed-string column reads its dictionary through
		// the stream reader rather than an in-memory copy.
		return createReader( columnDataType, streamMgr, name, fieldType, false);
	}
	
	public static IValueReader createReader( short columnDataType,
			StreamManager streamMgr, String name, Class<?> fieldType, boolean isDMReader )
			throws DataException
	{
		switch ( columnDataType )
		{
			case IColumnStoreMetadata.NORMAL :
				return new ValueReader( streamMgr, name, fieldType );
			// All three block codes share BlockReader, which is given neither the block type nor a
			// descriptor map; AUTO has no case here, so passing it throws below.
			case IColumnStoreMetadata.RLE_ENCODE_BLOCK :
			case IColumnStoreMetadata.RAW_BLOCK :
			case IColumnStoreMetadata.RLE_INT_BLOCK :
				return new BlockReader( streamMgr, name, fieldType);
			case IColumnStoreMetadata.STRING_COMPRESS :
				// isDMReader matters only here: when true, the whole dictionary is copied into
				// memory while the reader is built.
				return new CompressedStringValueReader( streamMgr, name, isDMReader );
		}

		throw new IllegalArgumentException( "Invalid storage type: "
				+ columnDataType );
	}
		
	
	/**
	 * Dispatch is by runtime class; a null reader fails every instanceof and reaches the
	 * exception, as does any reader type not listed.
	 */
	public static IValueWriter createWriter(IValueReader reader) throws DataException
	{
		if( reader instanceof ValueReader )
		{
			return new ValueWriter( (ValueReader)reader);
		}else if ( reader instanceof BlockReader )
		{ 
			return new BlockWriter( (BlockReader)reader);
		}else if ( reader instanceof CompressedStringValueReader )
		{
			return new CompressedStringValueWriter( (CompressedStringValueReader)reader);
		}
		
		throw new IllegalArgumentException( "Unknown reader: "
				+ reader );
	}
	
}
