/*
 * Reads a stored data set column by column and rebuilds rows from it. The constructor opens one
 * value reader per field of the result class, using the column store metadata to pick each
 * column's storage type, and requires every column to hold the same number of values. get builds
 * one row by asking each column reader for the same index, and can append the row index as an
 * extra inner id field, which getResultClass describes with one more metadata entry. load returns
 * a cursor over all rows or over a given ordered set of row numbers, and closing that cursor
 * closes the column readers it shares with this reader.
 */
package com.obvivio.birt.data.storage.column.impl;

import com.obvivio.birt.data.storage.column.ColumnStoreFactory;
import com.obvivio.birt.data.storage.column.IColumnStoreMetadata;
import com.obvivio.birt.data.storage.column.IValueReader;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.executor.ResultClass;
import org.eclipse.birt.data.engine.executor.ResultFieldMetadata;
import org.eclipse.birt.data.engine.executor.ResultObject;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;
import org.eclipse.birt.data.engine.impl.document.viewing.IDataSetResultSet;
import org.eclipse.birt.data.engine.impl.index.IOrderedIntSet;
import org.eclipse.birt.data.engine.impl.index.IOrderedIntSetIterator;
import org.eclipse.birt.data.engine.odi.IResultClass;
import org.eclipse.birt.data.engine.odi.IResultObject;
import org.eclipse.birt.data.engine.storage.IDataSetReader;

public class DataSetReader implements IDataSetReader {

	private StreamManager streamMgr;
	private IResultClass rsmeta;
	private IValueReader[] readers;
	private int count;
	private IColumnStoreMetadata metadata;
	private boolean includeInnerID = false;

	public DataSetReader(StreamManager manager, IResultClass resultClass,
			boolean includeInnerID) throws DataException {
		this.streamMgr = manager;
		this.rsmeta = resultClass;
		this.includeInnerID = includeInnerID;
		this.init();
	}

	private void init() throws DataException {
		metadata = ColumnStoreFactory.getMetadata(streamMgr);
		readers = new IValueReader[rsmeta.getFieldCount()];
		for (int i = 1; i <= rsmeta.getFieldCount(); i++) {
			// A field without a name falls back to its alias, and that string identifies the
			// column's streams both for the storage type lookup and for the reader.
			String fieldName = rsmeta.getFieldName(i) != null ? rsmeta
					.getFieldName(i) : rsmeta.getFieldAlias(i);
			readers[i - 1] = ColumnStoreFactory.createReader(metadata
					.getStorageType(fieldName), streamMgr, fieldName, rsmeta
					.getFieldValueClass(i));
		}
		checkCount();
	}

	/**
	 * The first column sets the row count and any column with a different count throws; with no
	 * fields the count stays 0.
	 */
	private void checkCount() throws DataException {
		this.count = 0;
		for (int i = 0; i < this.readers.length; i++) {
			if (i == 0)
				this.count = this.readers[i].getCount();
			else if (this.count != this.readers[i].getCount()) {
				throw new DataException("Inconsistent value count.");
			}
		}
	}

	public IDataSetResultSet load(IOrderedIntSet targetRows)
			throws DataException {
		return new ResultSet(targetRows);
	}

	public int getCount() {
		return count;
	}

	private void checkRange(int index) {
		if (index >= count || index < 0)
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: "
					+ count);
	}

	public IResultObject get(int index) throws DataException {
		checkRange(index);
		Object values[] = null;
		// With the inner id the array gets one slot more than there are fields, and the row index
		// goes in the last slot, so index 7 with three fields gives [v0, v1, v2, 7];
		// getResultClass adds the matching field at the same end position.
		if (this.includeInnerID) {
			values = new Object[readers.length + 1];
			values[readers.length] = Integer.valueOf(index);
		} else {
			values = new Object[readers.length];
		}
		for (int i = 0; i < readers.length; i++) {
			values[i] = readers[i].get(index);
		}
		return new ResultObject(this.getResultClass(), values);
	}

	public void close() throws DataException {
		for (int i = 0; i < readers.length; i++) {
			readers[i].close();
		}
	}

	/**
	 * When includeInnerID is set, each call builds a new ResultClass holding the original fields
	 * plus an Integer field whose custom position is one past the last real field; if reading the
	 * field metadata throws, the plain result class is returned instead.
	 */
	@SuppressWarnings("unchecked")
	public IResultClass getResultClass() {
		try {
			if (this.includeInnerID) {
				List<ResultFieldMetadata> list = new ArrayList<ResultFieldMetadata>();
				for (int i = 1; i <= rsmeta.getFieldCount(); i++)
					list.add((ResultFieldMetadata) rsmeta.getFieldMetaData(i));
				ResultFieldMetadata rfm = new ResultFieldMetadata(-1,
						"_$$_dte_inner_row_id_$$_", null, Integer.class, null,
						true, -1);
				rfm.setCustomPosition(list.size() + 1);
				list.add(rfm);
				return new ResultClass(list);
			} else {
				return rsmeta;
			}
		} catch (DataException ex) {
			return rsmeta;
		}
	}

	/**
	 * Cursor over the enclosing reader: idx is the last row visited, lastIdx is count minus one,
	 * and in target mode rows come from the ordered set's iterator instead of counting up.
	 */
	class ResultSet implements IDataSetResultSet {
		IOrderedIntSet targetRows;
		IOrderedIntSetIterator rowsIterator;
		IResultObject current;
		int idx = -1;
		int targetIdx;
		boolean targetMode;
		int lastIdx;

		ResultSet(IOrderedIntSet targetRows) {
			if (targetRows != null) {
				this.targetRows = targetRows;
				this.targetMode = true;
				this.rowsIterator = targetRows.iterator();
				this.targetIdx = 0;
			}
			lastIdx = getCount() - 1;
		}

		/**
		 * In target mode idx is replaced by the next target row, so the idx++ on the next call
		 * starts past that row; null comes back when idx passes the last row or when the targets
		 * run out.
		 */
		public IResultObject next() throws DataException {
			idx++;
			if (idx > lastIdx) {
				current = null;
				return null;
			}
			if (this.targetMode) {
				if (this.rowsIterator.hasNext() == false)
					return null;
				idx = this.rowsIterator.next();
				this.skipTo(idx);
				return this.current;
			} else {
				this.skipTo(idx);
				return this.current;
			}
		}

		public IResultObject getResultObject() {
			return current;
		}

		/**
		 * A missing or empty target set reports every stored row.
		 */
		public int getRowCount() {
			if (this.targetRows == null || this.targetRows.isEmpty()) {
				return count;
			} else {
				return this.targetRows.size();
			}
		}

		private void checkRange(int index) {
			if (index >= count || index < 0)
				throw new IndexOutOfBoundsException("Index: " + index
						+ ", Size: " + count);
		}

		/**
		 * Reads the row through the enclosing get and makes it current; in full-scan mode the
		 * following next continues from the row after it.
		 */
		public void skipTo(int index) throws DataException {
			checkRange(index);
			this.current = DataSetReader.this.get(index);
			this.idx = index;
		}

		public IResultClass getResultClass() {
			return DataSetReader.this.getResultClass();
		}

		public void close() throws DataException {
			DataSetReader.this.close();
		}
	}
}
