/*
 * Builds a column's value dictionary in memory. put records each value as a key of an
 * insertion-ordered map, so duplicates collapse and first-seen order is kept; getDictionary copies
 * the keys in that order into a MemoryBasedDictionary created with half the cache size, then drops
 * the map and the stream manager.
 */
package com.obvivio.birt.data.storage.column.impl;

import com.obvivio.birt.data.storage.column.IDictionaryPopulator;
import com.obvivio.birt.data.storage.column.block.IDictionary;
import com.obvivio.birt.data.storage.column.block.impl.MemoryBasedDictionary;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;

public class MemoryDictionaryPopulator implements IDictionaryPopulator {
	private StreamManager streamMgr;
	private String name;
	private Class<?> datatype;
	private int cachesize;
	private int size = -1;
	private HashMap<Object, Object> distinctMap;
	private MemoryBasedDictionary dictionary;

	public MemoryDictionaryPopulator(StreamManager manager, String fieldName,
			Class<?> dataType, int cacheSize) throws DataException {
		this.streamMgr = manager;
		this.name = fieldName;
		this.datatype = dataType;
		this.cachesize = cacheSize;
		this.distinctMap = new LinkedHashMap<Object, Object>(this.cachesize / 2);
	}

	public void put(Object value) throws DataException {
		this.distinctMap.put(value, null);
	}

	/**
	 * Before the dictionary is built this is the live number of distinct keys; afterwards it is
	 * the count saved while populating.
	 */
	public int getDictionarySize() throws DataException {
		if (this.distinctMap != null)
			return this.distinctMap.size();
		else
			return this.size;
	}

	/**
	 * Only the first call builds the dictionary and later calls return the same one, so put must
	 * not be called afterwards because the map is gone.
	 */
	public IDictionary getDictionary() throws DataException {
		if (this.dictionary == null) {
			createDictionary();
			this.populateDictionary();
			this.disposeDistinctMap();
		}
		return this.dictionary;
	}

	private void populateDictionary() throws DataException {
		for (Map.Entry<Object, Object> entry : this.distinctMap.entrySet()) {
			this.dictionary.put(entry.getKey());
		}
		this.size = this.distinctMap.size();
	}

	private IDictionary createDictionary() throws DataException {
		this.dictionary = new MemoryBasedDictionary(streamMgr, name, datatype,
				IDictionary.MODE_ENCODE_PERSIST, cachesize / 2);
		return this.dictionary;
	}

	private void disposeDistinctMap() {
		this.distinctMap.clear();
		this.distinctMap = null;
		this.streamMgr = null;
	}
}
