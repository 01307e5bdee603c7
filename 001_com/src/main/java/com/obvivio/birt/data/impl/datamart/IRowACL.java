package com.obvivio.birt.data.impl.datamart;

import java.util.List;

import org.eclipse.birt.data.engine.core.DataException;

/**
 * Interface to get ACL id list for a specified row position.
 *
 */

public interface IRowACL
{
	/**
	 * Gets the ACL id list for the row specified by index.
	 * 
	 * @param index
	 * @return
	 * @throws DataException 
	 */
	List<Integer> get( int index ) throws DataException;
	
	/**
	 * Gets the row size.
	 * 
	 * @return
	 */
	int size( ) throws DataException;
	
	/**
	 * Closes the ACL stream.
	 */
	void close() throws DataException;
}
