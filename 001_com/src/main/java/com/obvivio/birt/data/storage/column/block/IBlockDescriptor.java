/*
 * Lets a block descriptor serialise itself; BlockMetadata stores these bytes in its header.
 */
package com.obvivio.birt.data.storage.column.block;

import org.eclipse.birt.data.engine.core.DataException;

public interface IBlockDescriptor
{
	byte[] getBytes( ) throws DataException;
}
