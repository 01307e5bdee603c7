package com.obvivio.birt.data.storage.column.block.impl;

/**
 * Pairs a value with its byte encoding.
 */
public interface IValueBytes {
	/**
	 * @return value
	 */
	public Object getValue( );
	
	/**
	 * @return bytes
	 */
	public byte[] getBytes( );
}
