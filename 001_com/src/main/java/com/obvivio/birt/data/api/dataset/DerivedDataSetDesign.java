package com.obvivio.birt.data.api.dataset;

import org.eclipse.birt.data.engine.api.ICacheable;
import org.eclipse.birt.data.engine.api.querydefn.BaseDataSetDesign;

/**
 * Base for derived data sets; subclasses supply the extension id, query text and source names that
 * a calculator uses.
 */
public abstract class DerivedDataSetDesign extends BaseDataSetDesign implements ICacheable{

	public DerivedDataSetDesign( String dataSetName )
	{
		super( dataSetName );
	}
	
	/**
	 * extension id used to locate data set calculator
	 * @return
	 */
	public abstract String getExtensionID();
	
	/**
	 * query text used by data set calculator to initialize source data sets
	 * @return
	 */
	public abstract String getQueryText();
	
	/**
	 * referenced source data sets name
	 * @return
	 */
	public abstract String[] getSourceDataSetNames();
	
	/**
	 * return qualified source data set name for data set calculation
	 * @param sourceDataSetName
	 * @return
	 */
	public abstract String getQualifiedDataSetName( String sourceDataSetName );

}
