package com.obvivio.birt.data.api.service.navigate;

import org.eclipse.birt.data.engine.core.DataException;

/**
 * Interface to access metadata of a data table.
 * 
 */
public interface ITableMetadata
{

	/**
	 * @return name of table.
	 * @throws DataException
	 */
	public String getName( ) throws DataException;

	/**
	 * @return total column count of table.
	 * @throws DataException
	 */
	public int getColumnCount( ) throws DataException;

	/**
	 * @param colIndex
	 *            index of column, count from zero.
	 * @return name for column specified by the given column index.
	 * @throws DataException
	 */
	public String getColumnName( int colIndex ) throws DataException;

	/**
	 * @param colIndex
	 *            index of column, count from zero.
	 * @return type for column specified by the given column index.
	 * @throws DataException
	 */
	public int getColumnType( int colIndex ) throws DataException;

}
