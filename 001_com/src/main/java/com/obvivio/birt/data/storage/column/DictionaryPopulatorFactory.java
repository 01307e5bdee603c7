/*
 * Creates dictionary populators for a column and always returns the in-memory implementation.
 */
package com.obvivio.birt.data.storage.column;

import com.obvivio.birt.data.storage.column.impl.MemoryDictionaryPopulator;

import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;

public class DictionaryPopulatorFactory
{

	public static IDictionaryPopulator createDictionaryPopulator(
			StreamManager sm, String columnName, Class<?> dataType, int threhold ) throws DataException
	{
		// The column data type and threshold are passed through unchanged.
		return new MemoryDictionaryPopulator( sm, columnName, dataType, threhold);
	}

}
