/*
 * Wraps a tabular cursor and a value fetcher as a row result that reads one row ahead. The
 * constructor moves the cursor once, so emptiness is known before any caller asks, and passes that
 * fact to the fetcher's init. The first next() then returns the cached answer instead of moving
 * again, and later calls move the cursor. rowId starts at -1 and rises only on a successful move,
 * so it is the zero-based index of the current row. Cursor failures are logged and rethrown as
 * DataException, except reaching the row limit, which ends iteration, and failures in close, which
 * are only logged.
 */
package com.obvivio.birt.data.linkeddatamodel.service.tabular;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularCursor;
import com.obvivio.birt.data.linkeddatamodel.service.LinkedDataValueFetcher;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.data.engine.core.DataException;

public class LinkedDataSetResult implements ILinkedDataResult {
	private static Logger logger = Logger.getLogger(LinkedDataSetResult.class
			.getName());
	/**
	 * -1 means no row has been read, and the first successful move makes it 0.
	 */
	private int rowId = -1;
	private int columnCount;
	private LinkedDataValueFetcher bindingValueFetcher;
	private ITabularCursor cursor;
	private boolean hasNext = false;
	/**
	 * Stays true until the first next() after construction or reset, and that call hands out the
	 * row doNext already read.
	 */
	private boolean isFirstNext = true;

	public LinkedDataSetResult(ITabularCursor cursor,
			LinkedDataValueFetcher bindingValueFetcher) throws DataException {
		this.cursor = cursor;
		this.bindingValueFetcher = bindingValueFetcher;
		// This must run before init, because init passes !hasNext to the fetcher. For example, an
		// empty cursor gives hasNext false, the fetcher is initialised with true, and isEmpty
		// returns true.
		hasNext = doNext();// check first row
		init();
	}

	private void init() throws DataException {
		// The count is read once here, so getColumnCount keeps returning this value.
		this.columnCount = this.bindingValueFetcher.columnsCount();
		this.bindingValueFetcher.init(cursor, !hasNext);
	}

	public Object getColumnValue(String name) throws DataException {
		return this.bindingValueFetcher.getValue(name);
	}

	public int getRowIndex() {
		return rowId;
	}

	public void reset() throws DataException {
		try {
			cursor.reset();
			// Back to the state the constructor leaves: the first row read, not yet handed out.
			rowId = -1;
			hasNext = doNext();
			isFirstNext = true;
		} catch (LinkedDataModelException e) {
			logger
					.logp(Level.SEVERE, LinkedDataSetResult.class.getName(),
							"reset", "Cannot rest linked dataset tabular cursor.", e);
			throw DataException.wrap(e);
		}
	}

	/**
	 * Moves the cursor to the next row; reaching the row limit counts as the end.
	 */
	private boolean doNext() throws DataException {
		try {
			boolean success = cursor.next();
			if (success) {
				rowId++;
			}
			return success;

		} catch (LinkedDataModelException e) {
			// Reaching the row limit arrives as an exception with code ExceedMaxNumberOfRows, and
			// it is treated as the end without incrementing rowId, so rowId stays at the last row
			// read.
			if (e.getExceptionErrorCode().equals(
					LinkedDataModelException.ErrorCode.ExceedMaxNumberOfRows)) {
				logger
						.logp(Level.INFO, LinkedDataSetResult.class.getName(),
								"next",
								"Linked dataset tabular cursor reached max row limit.");
				return false;
			}
			logger
					.logp(Level.SEVERE, LinkedDataSetResult.class.getName(),
							"next",
							"Linked dataset tabular cursor cannot move to next.", e);
			throw DataException.wrap(e);
		}

	}

	/**
	 * Example with a two-row cursor: the constructor reads row 0 (rowId 0), the first next()
	 * returns true without moving, the second moves to row 1 (rowId 1), and the third returns
	 * false with rowId still 1.
	 */
	public boolean next() throws DataException {
		if (isFirstNext) {
			isFirstNext = false;
			return hasNext;
		}
		return doNext();
	}

	public int getEndingGroupLevel() throws DataException {
		try {
			return cursor.getEndingGroupLevel();
		} catch (LinkedDataModelException e) {
			logger
					.logp(Level.SEVERE, LinkedDataSetResult.class.getName(),
							"getEndingGroupLevel",
							"Cannot ending group level.", e);
			throw DataException.wrap(e);
		}
	}

	public int getStartingGroupLevel() throws DataException {
		try {
			return cursor.getStartingGroupLevel();
		} catch (LinkedDataModelException e) {
			logger
					.logp(Level.SEVERE, LinkedDataSetResult.class.getName(),
							"getStartingGroupLevel",
							"Cannot starting group level.", e);
			throw DataException.wrap(e);
		}
	}

	public void close() throws DataException {
		try {
			// A LinkedDataModelException from the cursor is logged as a warning and not rethrown,
			// so callers closing the result do not see it.
			cursor.close();
		} catch (LinkedDataModelException e) {
			logger
					.logp(Level.WARNING, LinkedDataSetResult.class.getName(),
							"close",
							"Error occurred while closing result cursor.", e);
		}
	}

	public boolean hasColumn(String column) {
		return this.bindingValueFetcher.contains(column);
	}

	public int getColumnCount() {
		return this.columnCount;
	}

	public ILinkedDataResult getSubQueryResult(String subQuery)
			throws DataException {
		try {
			// The new result pairs the subquery cursor with the fetcher's sub-fetcher of the same
			// name, and its own constructor reads that cursor's first row ahead. The cast expects
			// a tabular cursor, and a ClassCastException from it is not caught here.
			return new LinkedDataSetResult((ITabularCursor) cursor
					.getSubqueryCursor(subQuery), this.bindingValueFetcher
					.getSubFetcher(subQuery));
		} catch (LinkedDataModelException e) {
			logger
					.logp(Level.SEVERE, LinkedDataSetResult.class.getName(),
							"getSubQueryResult",
							"Error occurred while getting subquery result", e);
			throw DataException.wrap(e);
		}
	}

	/**
	 * Reflects the read-ahead done by the constructor or the latest reset, not the current
	 * position.
	 */
	public boolean isEmpty() {
		return !this.hasNext;
	}

}
