/*
 * One range of block ids sharing both widths; compareTo returns 0 when the argument's range lies
 * inside this one, letting binary search find the covering range.
 */
package com.obvivio.birt.data.storage.column.block.impl;

final class RLEBlockEntryInfo implements Comparable<RLEBlockEntryInfo>
{
	int startId;
	int endId;
	short rSize;
	short vSize;
	public RLEBlockEntryInfo( int start, int end, short runLengthSize, short valueSize )
	{
		startId = start;
		endId = end;
		rSize = runLengthSize;
		vSize = valueSize;
	}
	public int compareTo( RLEBlockEntryInfo o )
	{
		if ( o.startId >= this.startId &&
				o.endId <= this.endId )
			return 0;
		if ( o.startId > this.endId )
			return -1;
		return 1;
	}
}
