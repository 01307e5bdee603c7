/*
 * Walks a run-length encoded column one run at a time, loading blocks from the block reader as it
 * goes. For each run it returns the dictionary code and the first and last row. A block holds one
 * value per run and each run's inclusive end offset relative to the block start. next() must have
 * returned true before getValue or the boundaries are read.
 */
package com.obvivio.birt.data.linkeddatamodel.service;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IColumnDictionary;
import com.obvivio.birt.data.linkeddatamodel.api.IRLEColumnLoader;
import com.obvivio.birt.data.storage.column.block.impl.RLEBlock;
import com.obvivio.birt.data.storage.column.impl.BlockReader;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.core.DataException;

public class RLEColumnLoader implements IRLEColumnLoader {
	protected BlockReader br;
	@SuppressWarnings("unused")
	private Comparable[] dictValueArray;
	 
	protected int currentOffset;
	protected int startingIndex;
	private int[] lens;
	private int[] values;

	private int count;
	private IColumnDictionary dict;
	private IEcodeValueGetter ecodeValueGetter;
 
	public RLEColumnLoader(BlockReader blockReader, ColumnDictionary dictionary) throws DataException {
		this.dict = dictionary;
		this.br = blockReader;
		// An offset of -1 with empty arrays makes the first next() skip the in-block step and load
		// the block at row 0.
		this.currentOffset = -1;
		this.lens = new int[0];
		this.values = new int[0];
		
		this.ecodeValueGetter = new DictionaryEcodeValueGetter( dictionary );
	}
 

	public RLEColumnLoader(BlockReader blockReader, String name, int type) throws DataException {
		this.br = blockReader;
		this.currentOffset = -1;
		this.lens = new int[0];
		this.values = new int[0];
		// Without a dictionary to remap through, stored values are used unchanged as codes.
		this.ecodeValueGetter = new DummyEcodeValueGetter();
		
		this.dict = new IntColumnDictionary(name);
	}
 
	private interface IEcodeValueGetter
	{
		int getEcode( int candidateValue );
	}
 
	private class DummyEcodeValueGetter implements IEcodeValueGetter
	{
		public int getEcode( int candidate )
		{
			return candidate;
		}
	}
	
	private class DictionaryEcodeValueGetter implements IEcodeValueGetter
	{
		private ColumnDictionary dict;
		
		public DictionaryEcodeValueGetter( ColumnDictionary dict )
		{
			this.dict = dict;
		}
		
		public int getEcode( int candidateValue )
		{
			 return dict.mapToNewIndex( candidateValue );
		}
	}
	
	public int getValue() {
		return ecodeValueGetter.getEcode( values[this.currentOffset] );
	}

	public boolean next() throws LinkedDataModelException {
		try {
		
			this.currentOffset++;
			this.count++;
			if (this.currentOffset < this.lens.length) {
				return true;
			}
	
			// The next block starts one row after the end of the last run. For example, with
			// startingIndex 0 and lens [2, 5, 9], the runs cover rows 0-2, 3-5 and 6-9, so the
			// next block begins at row 10.
			this.startingIndex += (this.lens.length == 0 ? 0 : this.lens[this.currentOffset - 1] + 1);
			// The block is loaded while startingIndex is still a row of the column.
			if (this.startingIndex < this.br.getCount()) {
				RLEBlock bk = (RLEBlock) this.br.getBlock(this.startingIndex);
				this.lens = bk.getLength();
				this.values = bk.getValues();
				this.currentOffset = 0;
				return true;
			}
			return false;
		} catch (BirtException e) {
			throw new LinkedDataModelException(LinkedDataModelException.ErrorCode.WrapUnexpectedException, e);
		} 
	}
 

	public IColumnDictionary getDictionary() {
		return this.dict;
	}

	public int getRowCount() {
		return this.br.getCount();
	}

	public int getEntryCount() {
		return this.br.getBlockMeta().getEntriesCount();
	}


	public int getBoundaryStart() throws LinkedDataModelException {
		// A run starts one row past the previous run's end, or at the block start for the first
		// run; with the example lens, offset 1 gives 0 + 2 + 1 = 3.
		return this.currentOffset > 0 ? this.startingIndex + this.lens[this.currentOffset - 1] + 1 : this.startingIndex;
	}


	public int getBoundaryEnd() throws LinkedDataModelException {
		// Last row of the current run, inclusive; with the example lens, offset 1 gives 5.
		return this.startingIndex + this.lens[this.currentOffset];
	}
}
