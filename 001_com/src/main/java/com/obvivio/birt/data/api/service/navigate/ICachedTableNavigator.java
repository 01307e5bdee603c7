package com.obvivio.birt.data.api.service.navigate;

import java.io.IOException;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.core.DataException;

/**
 * Iterator for in-memory data table.
 * 
 */

public interface ICachedTableNavigator
{

	/**
	 * Move current row to one row specified by base index.
	 * 
	 * @param baseIndex
	 *            row index, count from zero.
	 * @throws DataException
	 */
	public void moveTo( long baseIndex ) throws DataException, IOException;

	/**
	 * @param colIndex, index of column, count from zero.
	 * @return Object value at current row specified by the given column index .
	 * @throws DataException
	 */
	public Object getValue( int colIndex ) throws DataException, IOException;

	/**
	 * Move cursor of this iterator to next position.
	 * 
	 * @return true if next row exists, otherwise false.
	 * @throws DataException
	 */
	boolean next( ) throws DataException, IOException;

	/**
	 * close this iterator and release all resources.
	 * 
	 * @throws BirtException
	 */
	void close( ) throws BirtException, IOException;
	
	/**
	 * Move cursor of this iterator to previous position.
	 * 
	 * @return true if previous row exists, otherwise false.
	 * @throws DataException
	 */
	boolean previous( ) throws DataException, IOException;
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
	boolean relative( int RowCount ) throws DataException, IOException;
}
