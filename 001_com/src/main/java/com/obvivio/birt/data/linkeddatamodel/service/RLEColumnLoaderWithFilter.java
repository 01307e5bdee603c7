/*
 * Walks a run-length encoded column but visits only the rows given by an ordered row iterator,
 * grouping the selected rows that fall in the same run. Each next() locates the run that holds the
 * next selected row and counts how many selected rows share it. It then sets start and end to
 * positions in the filtered row sequence, not to column rows.
 */
package com.obvivio.birt.data.linkeddatamodel.service;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IColumnDictionary;
import com.obvivio.birt.data.linkeddatamodel.api.IRLEColumnLoader;
import com.obvivio.birt.data.storage.column.block.impl.RLEBlock;
import com.obvivio.birt.data.storage.column.impl.BlockReader;
import com.obvivio.birt.data.storage.column.util.BinarySearchUtil;

import java.util.Arrays;
import java.util.NoSuchElementException;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.index.IOrderedIntSetIterator;

public class RLEColumnLoaderWithFilter implements IRLEColumnLoader {
	private IOrderedIntSetIterator indexIterator;
	private BlockReader blockReader;
	private ColumnDictionary dictionary;
	private RLEBlock currentBlock;
	private int[] values;
	private int[] lengths;
	private int currentOffset;
	private int next;
	private int count;
	private int start;
	private int end;

	public RLEColumnLoaderWithFilter(BlockReader blockReader, ColumnDictionary dictionary, IOrderedIntSetIterator index)
			throws DataException {
		this.indexIterator = index;
		this.blockReader = blockReader;
		this.dictionary = dictionary;
		
		this.count = 0;
		// -1 marks that no selected rows remain.
		this.next = indexIterator.hasNext( ) ? indexIterator.next( ) : -1;
	}

	public int getValue() {
		return dictionary.mapToNewIndex( this.values[this.currentOffset] );
	}

	public boolean next() throws LinkedDataModelException {
		try {
			
			if ( this.next == -1 )
				return false;
			
			// A new block is loaded only when the next row lies past the current block; otherwise
			// the search continues from the current run onward, which relies on rows arriving in
			// ascending order.
			if ( this.currentBlock == null || this.next > this.currentBlock.getEndIndex( ) )
			{
				currentBlock = (RLEBlock) blockReader.getBlock( this.next );
				this.values = currentBlock.getValues( );
				this.lengths = currentBlock.getLength( );								
				currentOffset = Arrays.binarySearch( this.lengths,  next - currentBlock.getStartIndex( ) );				
				// A row inside a run is usually not an exact end offset, so the insertion point,
				// the first run ending at or after it, is the run that holds it.
				if ( currentOffset < 0 )
					currentOffset = -( currentOffset + 1 );
			}
			else
			{								
				currentOffset = BinarySearchUtil.binarySearch( this.lengths, currentOffset, lengths.length - 1, next - currentBlock.getStartIndex( ) );
				if ( currentOffset < 0 )
					currentOffset = -( currentOffset + 1 );
			}
			 				
			int maxInCurrentBoundary = currentBlock.getStartIndex( ) + this.lengths[currentOffset];
			int currentBoundaryCount = 1;
			
			//calculate boundary
			try
			{
				// Selected rows up to the run's last row join this boundary. The first row past it
				// stays in next for the following call, and when the iterator runs out, next
				// becomes -1.
				while ( (next = this.indexIterator.next( ) ) <= maxInCurrentBoundary )
					currentBoundaryCount++;
			}
			catch ( NoSuchElementException e )
			{
				this.next = -1;
			}
			
			// Example: with lens [2, 5, 9] at block start 0 and selected rows 4, 5, 8, the first
			// call finds run 1 (rows 3-5), counts 2 and sets start 0, end 1; the second finds run
			// 2 and sets start 2, end 2.
			this.start = this.count;
			this.end = this.count + currentBoundaryCount - 1;
			this.count += currentBoundaryCount;			
			return true;
		} catch (BirtException e) {
			throw LinkedDataModelException.wrap(e);
		}
	}

	public IColumnDictionary getDictionary() {
		return dictionary;
	}

	public int getEntryCount() throws LinkedDataModelException {
		return -1;
	}

	public int getBoundaryStart() throws LinkedDataModelException {
		return start;
	}

	public int getBoundaryEnd() throws LinkedDataModelException {
		return end;
	}
}
