/*
 * Declares the storage-type codes that ColumnStoreFactory switches on, and the metadata that
 * records which code each column uses by index and name.
 */
package com.obvivio.birt.data.storage.column;

import org.eclipse.birt.data.engine.core.DataException;

/**
 * This class represent the metadata for the column store.
 */

public interface IColumnStoreMetadata
{
	public static String COLUMN_STORE_ENTRY = "ColumnStore";
	/**
	 * AUTO is handled only by ColumnStoreFactory.createWriter; createReader rejects it.
	 */
	public static short AUTO = 0;
	public static short NORMAL = 1;
	public static short RLE_ENCODE_BLOCK = 2;
	public static short RAW_BLOCK = 3;
	public static short RLE_INT_BLOCK = 4;
	public static short STRING_COMPRESS = 5;
	public static String COLUMN_STORE_DICTIONARY_ENTRY = "/diction";
	public static String COLUMN_STORE_DICTIONARY_VALUE = "/diction/value";

	public abstract short getStorageType( String name );

	public abstract String getColumnName( int column );
	
	public abstract void close( ) throws DataException;

	/**
	 * A column is set by index and name together, while getStorageType looks up by name and
	 * getColumnName by index.
	 */
	public abstract void setStorageType( int column, String name,
			short storageType );

	public abstract int getColumnCount( );
}
