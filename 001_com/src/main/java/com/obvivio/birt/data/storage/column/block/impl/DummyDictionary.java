/*
 * An identity dictionary in which put, getCode and getValue hand back their argument unchanged, so
 * each code is the value itself. Only a count of put calls is kept, which getSize reports; close
 * and setMode do nothing.
 */
package com.obvivio.birt.data.storage.column.block.impl;

import com.obvivio.birt.data.storage.column.block.IDictionary;

import org.eclipse.birt.data.engine.core.DataException;

/**
 * Dummy Dictionary
 */
public class DummyDictionary implements IDictionary {

	/**
	 * Counts every put call, repeated values included, and is never reset.
	 */
	private int count;
	
	/*
	 * (non-Javadoc)
	 * @see com.obvivio.birt.data.storage.column.block.IDictionary#put(java.lang.Object)
	 */
	public Object put( Object value ) throws DataException {	
		count ++;
		// The value serves as its own code, so no lookup table is built.
		return value;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.obvivio.birt.data.storage.column.block.IDictionary#getCode(java.lang.Object)
	 */
	public Object getCode( Object value ) {
		return value;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.obvivio.birt.data.storage.column.block.IDictionary#getValue(java.lang.Object)
	 */
	public Object getValue( Object code ) throws DataException {
		return code;
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvivio.birt.data.storage.column.block.IDictionary#close()
	 */
	public void close( ) throws DataException {	
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvivio.birt.data.storage.column.block.IDictionary#getSize()
	 */
	public int getSize() {
		// Unlike Dictionary, which counts distinct values, two puts of the same value give a size
		// of 2.
		return count;
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvivio.birt.data.storage.column.block.IDictionary#setMode(short)
	 */
	public void setMode( short mode ) throws DataException {
	}
}
