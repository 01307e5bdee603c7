package com.obvivio.birt.data.api.service.navigate;

import org.eclipse.birt.data.engine.core.DataException;

/**
 * Cursor over the rows of a table. Two index bases meet here: getIndex counts from 1, while moveTo
 * and getValue(int) count from zero. So a row reported by getIndex as n is reached with moveTo(n -
 * 1). next, previous, relative, first and last report whether the cursor lands on a row.
 * beforeFirst and afterLast only position it. getValue by name resolves the column through its
 * name. The caller must call close once done.
 */
public interface ITableNavigator {	

	/**
	 * Move cursor of this iterator to next position.
	 * 
	 * @return true if next row exists, otherwise false.
	 * @throws DataException
	 */
	boolean next( ) throws DataException;

	/**
	 * close this iterator and release all resources.
	 * 
	 * @throws DataException
	 */
	void close( ) throws DataException;

	/**
	 * Move cursor of this iterator before the first row.
	 * 
	 * 
	 * @throws DataException
	 */
	void beforeFirst( ) throws DataException;

	/**
	 * Move cursor of this iterator after the last row.
	 * 
	 * 
	 * @throws DataException
	 */
	void afterLast( ) throws DataException;

	/**
	 * @return true if is first of table specified.
	 * @throws DataException
	 */
	boolean first( ) throws DataException;

	/**
	 * @return true if is beyond the last of table specified.
	 * @throws DataException
	 */
	boolean isAfterLast( ) throws DataException;

	/**
	 * @return true if is beyond the first of table specified.
	 * @throws DataException
	 */
	boolean isBeforeFirst( ) throws DataException;

	/**
	 * @return true if is first row of table specified.
	 * @throws DataException
	 */
	boolean isFirst( ) throws DataException;

	/**
	 * @return true if is last of table specified.
	 * @throws DataException
	 */
	boolean isLast( ) throws DataException;

	/**
	 * @return true if is last of table specified.
	 * @throws DataException
	 */
	boolean last( ) throws DataException;

	/**
	 * Move cursor of this iterator to previous position.
	 * 
	 * @return true if previous row exists, otherwise false.
	 * @throws DataException
	 */
	boolean previous( ) throws DataException;

	/**
	 * Move the current cursor forwards or backwards the specified rows.
	 * 
	 * @param RowCount
	 *            the specified rows. Forward the current cursor if the RowCount
	 *            is positive number and backwards if the RowCount is negative
	 *            number.
	 * @return true if the indentified row is located.
	 * @throws DataException
	 */
	boolean relative( int RowCount ) throws DataException;

	/**
	 * return the index of current position,from 1.
	 * @throws DataException
	 */
	long getIndex( ) throws DataException;

	/**
	 * Move to one row specified by base index.
	 * 
	 * @param baseIndex
	 *            row index, count from zero.
	 * @throws DataException
	 */
	boolean moveTo( int baseIndex ) throws DataException;

	/**
	 * @param colName, name of column.
	 * @return Get column index by column name.
	 * @throws DataException
	 */
	public int getClumnIndex( String colName ) throws DataException;

	/**
	 * @param colName, name of column.
	 * @return Object value at current row specified by the given column name.
	 * @throws DataException
	 */
	public Object getValue( String colName ) throws DataException;

	/**
	 * @param colIndex, index of column, count from zero.
	 * @return Object value at current row specified by the given column index .
	 * @throws DataException
	 */
	public Object getValue( int colIndex ) throws DataException;

	/**
	 * @return meta data of this table.
	 * @throws DataException
	 */
	public ITableMetadata getMeta( ) throws DataException;
}
