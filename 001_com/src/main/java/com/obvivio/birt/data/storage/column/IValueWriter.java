package com.obvivio.birt.data.storage.column;

import org.eclipse.birt.data.engine.core.DataException;

/**
 * Write file abstraction
 * 
 */

public interface IValueWriter
{
	/**
	 * Implementations may ignore modes. CompressedStringValueWriter returns null from getMode and
	 * does nothing in setMode.
	 */
	public static enum Mode {
		DETECT, PREPARE_UPDATE, PERSIST
	}

	public void close( ) throws DataException;

	/**
	 * Get the mode for this writer
	 * 
	 * @return the mode
	 */
	public Mode getMode( );

	/**
	 * Append the object to this value writer
	 * 
	 * @param content
	 * @throws DataException
	 */
	public void put( Object content ) throws DataException;

	/**
	 * Set the mode for this writer, different mode may have different
	 * functionalities which depends on subclass implementation.
	 * 
	 * @param mode
	 * @throws DataException
	 */
	public void setMode( Mode mode ) throws DataException;

}
