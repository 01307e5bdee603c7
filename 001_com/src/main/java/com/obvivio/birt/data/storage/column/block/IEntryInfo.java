/*
 * Locates a row: its block id, offset inside that block, and whether that block is last.
 */
package com.obvivio.birt.data.storage.column.block;

public interface IEntryInfo
{
	public int getBlockId( );
	public int getPosition( );
	public boolean isLastBlock( );
}
