package com.obvivio.birt.data.storage.column;

import org.eclipse.birt.data.engine.core.DataException;

/**
 * The interface for auto detecting writer 
 */

public interface IAutoWriter extends IValueWriter
{
	/**
	 * DEFAULT_THREHOLD is a float value. COMPRESS_THREHOLD is only the String name of the setting.
	 */
	public final static float DEFAULT_THREHOLD = 0.5f;
	public final static String COMPRESS_THREHOLD = "AUTO_COMPRESS_THREHOLD";

	public short getType( );

	public void setType( short type );
	
	/**
	 * Get the distinct count for this column store
	 * @return
	 */
	public int getDistinctCount( ) throws DataException;
}
