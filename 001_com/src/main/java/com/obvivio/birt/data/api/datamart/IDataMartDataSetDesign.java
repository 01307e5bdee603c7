package com.obvivio.birt.data.api.datamart;

import org.eclipse.birt.data.engine.api.IBaseDataSetDesign;
import org.eclipse.birt.data.engine.api.IBaseResultIterator;
import org.eclipse.birt.data.engine.api.ICacheable;
import org.eclipse.birt.data.engine.api.IColumnDefinition;

/**
 * 
 * Data set defined by data mart
 *
 */

public interface IDataMartDataSetDesign extends ICacheable {
	/**
	 * get data set name in data mart
	 * 
	 * @return
	 */
	String getDataMartDataSetName( );

	/**
	 * get referenced data set in data mart
	 * 
	 * @return
	 */

	IBaseDataSetDesign getReferencedDataSet( );

	/**
	 * set referenced data set design
	 * 
	 * @param dataSet
	 */
	void setReferencedDataSet( IBaseDataSetDesign dataSet );

	/**
	 * set resultset of this data set
	 * 
	 * @param resultSet
	 */
	void setDatamartResultset( IBaseResultIterator resultSet );

	/**
	 * get resultset of this data set
	 * 
	 * @return
	 */
	IBaseResultIterator getDatamartResultSet( );

	/**
	 * get projected columns design in this data set
	 * 
	 * @return
	 */

	IColumnDefinition[] getProjectedColumns( );
}
