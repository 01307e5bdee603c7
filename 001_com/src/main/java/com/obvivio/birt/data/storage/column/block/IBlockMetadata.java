/*
 * Column metadata contract: block layout (count, size, last block size, type, descriptor), a
 * row-to-block index filled through setBlockIndex and queried through getEntryInfo, entry totals
 * and the value type. In BlockMetadata, close is what persists it.
 */
package com.obvivio.birt.data.storage.column.block;

import org.eclipse.birt.data.engine.core.DataException;

public interface IBlockMetadata
{
	void setBlockCount( int blockCount );

	void setBlockSize( int size );

	void setLastBlockSize( int size );

	void setBlockDesc( IBlockDescriptor blockDesc );

	int getBlockCount();

	int getBlockSize();

	int getLastBlockSize();

	short getBlockType();

	IBlockDescriptor getBlockDesc();
	
	int getEntriesCount( );

	IEntryInfo getEntryInfo( int index );
	
	/**
	 * Gets the total number of rows in this column.
	 * 
	 * @return count
	 */
	int getCount( );

	void close( ) throws DataException;
	
	void setBlockIndex( int blockId, int maxIdInBlock, int entriesCount ) throws DataException ;
	
	boolean isLastBlock( int blockId );
	
	Class<?> getDataType( );
	
	int getBlockEntriesCount( int blockId );
	
}
