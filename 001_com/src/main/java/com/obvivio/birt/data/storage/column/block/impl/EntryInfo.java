package com.obvivio.birt.data.storage.column.block.impl;

import com.obvivio.birt.data.storage.column.block.IEntryInfo;

/**
 * Locates one block: its id, its offset in the segment and whether it ends the segment.
 */
public class EntryInfo implements IEntryInfo {
	/**
	 * Block id
	 */
	private int id;
	
	/**
	 * Position of this block in segment
	 */
	private int pos;
	
	/**
	 * True if it is the last block in the segment
	 */
	private boolean last;
	
	/**
	 * @param blockId
	 * @param position
	 * @param lastBlock
	 */
	public EntryInfo( int blockId, int position, boolean lastBlock ) {
		this.id = blockId;
		this.pos = position;
		this.last = lastBlock;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.obvivio.birt.data.storage.column.block.IEntryInfo#getBlockId()
	 */
	public int getBlockId( ) {
		return this.id;
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvivio.birt.data.storage.column.block.IEntryInfo#getPosition()
	 */
	public int getPosition( ) {
		return this.pos;
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvivio.birt.data.storage.column.block.IEntryInfo#isLastBlock()
	 */
	public boolean isLastBlock( ) {
		return this.last;
	}
}
