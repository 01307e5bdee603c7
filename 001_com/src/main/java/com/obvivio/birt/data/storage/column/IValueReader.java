package com.obvivio.birt.data.storage.column;

import org.eclipse.birt.data.engine.core.DataException;

/**
 * CompressedStringValueReader relies on get for random access, looking dictionary words up by
 * index in any order.
 */
public interface IValueReader
{
	/**
	 * Read a object from the specified index
	 * 
	 * @param the index
	 * @return the object
	 * @throws DataException
	 */
	public Object get( int index ) throws DataException;

	/**
	 * Close this reader, release all the resources of this reader.
	 * @throws DataException 
	 */
	public void close( ) throws DataException;
	
	/**
	 * Get the total count of this reader
	 * 
	 * @return the total count
	 */
	public int getCount( );
	
	/**
	 * Seek the read position to end of this reader
	 * @throws DataException 
	 */
	public void seekToEnd( ) throws DataException;

}
