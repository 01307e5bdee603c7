/*
 * Maps values to codes and back. The mode constants select behaviour, and BlockFactory passes
 * MODE_ENCODE, MODE_ENCODE_PERSIST or MODE_DECODE depending on block type.
 */
package com.obvivio.birt.data.storage.column.block;

import org.eclipse.birt.data.engine.core.DataException;

public interface IDictionary
{
	public static final short MODE_DECODE = 1;
	public static final short MODE_ENCODE = 2;
	public static final short MODE_ENCODE_PERSIST = 3;
	public static final short MODE_ENCODE_UPDATE = 4;

	Object getValue( Object code ) throws DataException;
	Object put( Object value ) throws DataException;
	Object getCode( Object value );
	int getSize( );
	void close( ) throws DataException; 
	void setMode( short mode ) throws DataException;
}
