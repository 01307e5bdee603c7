package com.obvivio.birt.data.api;

import com.obvivio.birt.data.api.datamart.IDataMartDesign;
import com.obvivio.birt.data.api.datamart.IDataMartStorage;

import java.util.HashMap;

import org.eclipse.birt.data.engine.core.DataException;

/**
 * 
 * Interface to access data mart repository service.  
 *
 */
public interface IDataMartRepository {
	/**
	 * retrieve data mart definition
	 * @param dataMart
	 * @return
	 * @throws DataException
	 */
	 
	public IDataMartDesign getDatamartDesign(String dataMart)
			throws DataException;
	
	/**
	 * retrieve data mart storage
	 * @param dataMart
	 * @return
	 * @throws DataException
	 */
	public IDataMartStorage getDatamartStorage(String dataMart)
			throws DataException;

	/**
	 * get data mart storage
	 * 
	 * @param dataMart
	 * @param accessType
	 * @param option
	 * @return
	 * @throws DataException
	 */
	public IDataMartStorage getDatamartStorage( String dataMart, String accessType,
			String postFix, int option ) throws DataException;
	
	/**
	 * Deprecated, so new code should not call it. The items map is keyed by string with untyped
	 * values, and the parameter is a concrete HashMap rather than Map, so callers must pass that
	 * class.
	 */
	@Deprecated
	public IDataMartStorage createDatamartStorage( String dataMart,
			HashMap<String, Object> items ) throws DataException;
	/**
	 * release data mart storage object
	 * @param storage
	 * @throws DataException
	 */
	public void releaseDataStorage( IDataMartStorage storage )
			throws DataException;
}
