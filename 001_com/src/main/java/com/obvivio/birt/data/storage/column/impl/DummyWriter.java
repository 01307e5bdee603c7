/*
 * Column writer that discards every value and closes with no effect, always reporting PERSIST mode
 * and ignoring mode changes.
 */
package com.obvivio.birt.data.storage.column.impl;

import com.obvivio.birt.data.storage.column.IValueWriter;

import org.eclipse.birt.data.engine.core.DataException;

public class DummyWriter implements IValueWriter {

	public void put(Object obj) throws DataException {
	}

	public void close() throws DataException {
	}

	public Mode getMode() {
		return IValueWriter.Mode.PERSIST;
	}

	public void setMode(Mode mode) {
	}
}
