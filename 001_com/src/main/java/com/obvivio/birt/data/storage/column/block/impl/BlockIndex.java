package com.obvivio.birt.data.storage.column.block.impl;

/**
 * Holds the block info for every block.
 */
public class BlockIndex implements Comparable<BlockIndex>
{

	private final int startId;
	private final int endId;
	private final int blockId;
	private final int entriesCount;

	/**
	 * start and end are inclusive row ids covered by this block.
	 */
	public BlockIndex( int blockId, int start, int end, int entriesCount )
	{
		this.blockId = blockId;
		this.startId = start;
		this.endId = end;
		this.entriesCount = entriesCount;
	}

	public int getStartId( )
	{
		return startId;
	}

	public int getEndId( )
	{
		return endId;
	}

	public int getBlockId( )
	{
		return blockId;
	}

	public int getEntriesCount( )
	{
		return entriesCount;
	}

	public boolean contains( int rowId )
	{
		return startId <= rowId && endId >= rowId;
	}

	/**
	 * Ordered by endId only, so binary search by row id works because blocks cover ascending,
	 * non-overlapping ranges.
	 */
	public int compareTo( BlockIndex o )
	{
		return endId - o.endId; // this impl supposes that block Id is always
								// set in the order of ascending.
	}

}
