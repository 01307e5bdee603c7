package com.obvivio.birt.data.api.datamart;

import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IBaseDataSetDesign;
import org.eclipse.birt.data.engine.api.IBaseDataSourceDesign;
import org.eclipse.birt.data.engine.api.IScriptExpression;

/**
 * 
 * Data mart definition
 *
 */
public interface IDataMartDesign {
	/**
	 * retrieve data source definition within data mart
	 * 
	 * @param dataSource
	 * @return
	 * @throws BirtException
	 */
	IBaseDataSourceDesign getDataSource( String dataSource )
			throws BirtException;

	/**
	 * retrieve data set definition within data mart
	 * 
	 * @param dataSet
	 * @return
	 * @throws BirtException
	 */
	IBaseDataSetDesign getDataSet( String dataSet ) throws BirtException;
	
	/**
	 * Returns a map, not an iterator, despite the method name; each string key maps to a list of
	 * script expressions.
	 */
	public Map<String, List<IScriptExpression>> getHidenParameterIterator();
	
	/**
	 * check if acl enable on this datamart
	 * @return
	 */
	public boolean isEnableACL();

}
