/*
 * Builds a column's value dictionary through buffers sized by cacheSize. put wraps each value as a
 * RawValue and pushes it onto a sorted stack; getDictionarySize drains that stack, keeps one copy
 * of each value in a buffered array and caches the count; getDictionary converts those distinct
 * values to the column's data type, stores them in a dictionary opened for encoding and
 * persisting, and switches it to decode mode. The calls must come in that order, getDictionary
 * only once, because each step closes and drops the buffer the earlier one filled.
 */
package com.obvivio.birt.data.storage.column.impl;

import com.obvivio.birt.data.storage.column.IDictionaryPopulator;
import com.obvivio.birt.data.storage.column.block.IDictionary;
import com.obvivio.birt.data.storage.column.block.impl.Dictionary;

import java.io.IOException;

import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;
import org.eclipse.birt.data.engine.olap.data.util.BufferedStructureArray;
import org.eclipse.birt.data.engine.olap.data.util.DiskSortedStack;
import org.eclipse.birt.data.engine.olap.data.util.IComparableStructure;
import org.eclipse.birt.data.engine.olap.data.util.IStructure;
import org.eclipse.birt.data.engine.olap.data.util.IStructureCreator;

public class DiskDictionaryPopulator implements IDictionaryPopulator {

	private DiskSortedStack sortedValues;
	private BufferedStructureArray distinctValues;
	private IDictionary dictionary;
	private Class<?> datatype;
	private int size;

	public DiskDictionaryPopulator(StreamManager manager, String fieldName,
			Class<?> dataType, int cacheSize) throws DataException {
		this.size = -1;
		this.datatype = dataType;
		this.sortedValues = new DiskSortedStack(cacheSize, false, false,
				RawValue.getCreator());
		this.distinctValues = new BufferedStructureArray(RawValue.getCreator(),
				cacheSize);
		this.dictionary = new Dictionary(manager, fieldName, dataType,
				IDictionary.MODE_ENCODE_PERSIST, cacheSize);
	}

	public void put(Object value) throws DataException {
		try {
			this.sortedValues.push(new RawValue(value));
		} catch (IOException e) {
			throw new DataException(e.getLocalizedMessage(), e);
		}
		return;
	}

	/**
	 * Duplicates are removed by comparing each popped value with the one before, which works
	 * because equal values leave the sorted stack together; the first value is always kept since
	 * equals(null) is false, so pushes of 5, 3, 5 leave 3 and 5 and a size of 2, and later calls
	 * return that cached size.
	 */
	public int getDictionarySize() throws DataException {
		if (this.size < 0) {
			try {
				RawValue prev = null;
				RawValue v = null;
				while ((v = (RawValue) this.sortedValues.pop()) != null) {
					if (!v.equals(prev))
						this.distinctValues.add(v);
					prev = v;
				}
				this.sortedValues.close();
				this.sortedValues = null;
				this.size = this.distinctValues.size();
			} catch (Exception e) {
				throw new DataException(e.getLocalizedMessage(), e);
			}
		}
		return this.size;
	}

	/**
	 * Each distinct raw value is converted with DataTypeUtil.convert to the column's data type
	 * before it goes into the dictionary.
	 */
	public IDictionary getDictionary() throws DataException {
		try {
			for (int i = 0; i < this.distinctValues.size(); i++) {
				this.dictionary.put(DataTypeUtil
						.convert(((RawValue) this.distinctValues.get(i)).fields[0],
								this.datatype));
			}
			this.distinctValues.close();
			this.distinctValues = null;
			this.dictionary.setMode(IDictionary.MODE_DECODE);
		} catch (Exception ex) {
			throw new DataException(ex.getLocalizedMessage(), ex);
		}
		return this.dictionary;
	}

	/**
	 * Single-field structure used in both buffers: nulls compare below any other value and two
	 * nulls are equal, while other values use their own compareTo, so they must be Comparable and
	 * comparable with each other.
	 */
	static final class RawValue implements IComparableStructure {
		private Object[] fields;

		RawValue(Object key) {
			this.fields = new Object[1];
			this.fields[0] = key;
		}

		public boolean equals(Object o) {
			if (o == null)
				return false;
			int i = compareTo(o);
			return (i == 0);
		}

		public Object[] getFieldValues() {
			return this.fields;
		}

		public int compareTo(Object o) {
			if (this.fields[0] == null)
				return ((RawValue) o).fields[0] == null ? 0 : -1;
			if (((RawValue) o).fields[0] == null)
				return 1;
			return ((Comparable) this.fields[0])
					.compareTo(((RawValue) o).fields[0]);
		}

		public static IStructureCreator getCreator() {
			return new DiskDictionaryPopulator.RawValueCreator();
		}
	}

	/**
	 * Rebuilds a RawValue from its stored fields, which is how the sorted stack and the buffered
	 * array recreate values they read back.
	 */
	static final class RawValueCreator implements IStructureCreator {
		public IStructure createInstance(Object[] fields) {
			return new DiskDictionaryPopulator.RawValue(fields[0]);
		}
	}
}
