package com.obvivio.birt.data.api.datamart;

import org.eclipse.birt.data.engine.core.DataException;

/**
 * 
 * Data Mart storage access
 *
 */
public interface IDataMartStorage {
	/**
	 * close the data mart storage
	 * @throws DataException
	 */
	public void close() throws DataException;
	
	/**
	 * get data object by name from storage
	 * @param name
	 * @param objectClass
	 * @param classLoader
	 * @return
	 * @throws DataException
	 */
	public Object getDataObject(String name, Class objectClass, 
			ClassLoader classLoader) throws DataException;
	/**
	 * get storage unique id 
	 * @return
	 * @throws DataException
	 */
	public String getUniqueId() throws DataException;

	
}
