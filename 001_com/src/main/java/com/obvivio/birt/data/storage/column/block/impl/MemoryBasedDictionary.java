package com.obvivio.birt.data.storage.column.block.impl;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;

/**
 * MemoryBasedDictionary
 */
public class MemoryBasedDictionary extends Dictionary {
	/**
	 * @param manager
	 * @param fieldName
	 * @param dataType
	 * @param mode
	 * @param cacheSize
	 * @throws DataException
	 */
	public MemoryBasedDictionary( StreamManager manager, String fieldName, Class<?> dataType, short mode, int cacheSize ) throws DataException {
		super( manager, fieldName, dataType, mode, cacheSize );
	}

	/**
	 * Create an in-memory map for encoding.
	 * 
	 * @param cacheSize
	 * @param datatype
	 * @return map for encoding
	 * @throws DataException
	 */
	@Override
	protected Map<Object, Object> createEncodeMap( int cacheSize, Class<?> datatype ) throws DataException {
		// Both maps are plain unbounded HashMaps: cacheSize is ignored and nothing is evicted, so
		// all entries stay in memory.
		return new HashMap<Object, Object>( 1000 );
	}	
	
	/**
	 * Create an in-memory map for decoding.
	 * 
	 * @param cacheSize
	 * @param datatype
	 * @return map for decoding
	 */	
	@Override
	protected Map<Object, Object> createDecodeMap( int cacheSize, Class<?> datatype ) {
		return new HashMap<Object, Object>( 1000 );
	}	
}
