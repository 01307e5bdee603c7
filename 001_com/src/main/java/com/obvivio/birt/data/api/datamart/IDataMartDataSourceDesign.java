package com.obvivio.birt.data.api.datamart;

import java.util.List;
import java.util.Map;

import org.eclipse.birt.data.engine.api.IBaseDataSourceDesign;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.core.DataException;

/**
 * Data source defined in data mart
 *
 */
public interface IDataMartDataSourceDesign {
	
	/**
	 * retrieve defined data mart parameters
	 * @return
	 * @throws DataException
	 */
	
	public Map<String, List<IScriptExpression>> getDataMartParameters() throws DataException; 
	
	/**
	 * get data mart name 
	 * @return
	 */
	public String getDataMartName();
	
	/**
	 * get access type 
	 * @return
	 */
	public String getAccessType();

	/**
	 * get version of this data source referenced
	 * @return
	 */
	public int getDataMartVersion();
	
	/**
	 * get engine referenced 
	 * @return
	 */
	public IBaseDataSourceDesign getReferencedDataSource() ;
	
	/**
	 * set engine referenced for design query 
	 * @param referencedDataSource
	 */
	public void setReferencedDataSource(IBaseDataSourceDesign referencedDataSource) ;
	
}
