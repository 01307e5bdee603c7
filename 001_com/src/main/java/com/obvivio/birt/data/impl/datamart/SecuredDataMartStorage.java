/*
 * Wraps another datamart storage together with a security flag fixed at construction. Reads of
 * data objects, archives, string tables and the unique ID are forwarded to the wrapped storage,
 * and close does nothing.
 */
package com.obvivio.birt.data.impl.datamart;

import com.obvivio.birt.data.api.datamart.IDataMartStorage;

import java.util.Map;

import org.eclipse.birt.core.archive.IDocArchiveReader;
import org.eclipse.birt.core.archive.IDocArchiveWriter;
import org.eclipse.birt.core.archive.compound.IArchiveFile;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.StringTable;
import org.eclipse.birt.data.engine.odi.IResultClass;

/**
 * A wrapper around a datamart storage that delegates to the wrapped storage
 * and carries a security flag.
 */
public class SecuredDataMartStorage implements IDataMartStorage {
	/**
	 * Held as the concrete DataMartStorage type, to which every forwarded call goes.
	 */
	private DataMartStorage storage;

	private boolean enableSecurity;

	/**
	 * Throws ClassCastException when the given storage is not a DataMartStorage.
	 */
	public SecuredDataMartStorage(IDataMartStorage storage, boolean enableSecurity) {
		this.storage = (DataMartStorage) storage;
		this.enableSecurity = enableSecurity;
	}

	/**
	 * Returns the flag given to the constructor; no method in this class reads it.
	 */
	public boolean enableSecurity() {
		return enableSecurity;
	}

	/**
	 * close() does not close the wrapped storage.
	 */
	public void close() throws DataException {
	}

	/**
	 * The result is whatever the wrapped storage returns for the same stream name, key type and
	 * class loader.
	 */
	public Object getDataObject(String streamName, Class keyDataType, ClassLoader loader) throws DataException {
		return storage.getDataObject(streamName, keyDataType, loader);
	}

	public IArchiveFile getArchive() {
		return storage.getArchive();
	}

	public IDocArchiveReader getArchiveReader() {
		return storage.getArchiveReader();
	}

	public IDocArchiveWriter getArchiveWriter() {
		return storage.getArchiveWriter();
	}

	public Map<String, StringTable> getStringTable(String id, IResultClass metaData) throws DataException {
		return storage.getStringTable(id, metaData);
	}

	public String getUniqueId() throws DataException {
		return storage.getUniqueId();
	}
}
