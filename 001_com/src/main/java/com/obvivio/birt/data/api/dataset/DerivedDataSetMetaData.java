package com.obvivio.birt.data.api.dataset;

public abstract class DerivedDataSetMetaData {

	/**
	 * get associated extension id
	 * 
	 * @return
	 */
	public abstract String getExtensionID();

	/**
	 * Tells whether data sets of this extension accept parameters.
	 */
	public abstract boolean supportParameter();
}
