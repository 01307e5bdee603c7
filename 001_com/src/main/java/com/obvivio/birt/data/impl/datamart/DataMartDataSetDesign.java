/*
 * Describes a data set that stands for a data set in a data mart, named by dataMartDataSetName.
 * Besides that name, fixed at construction, it carries the referenced design, the projected
 * columns and the result iterator, each null until its setter is called. Setters keep the given
 * reference, so later changes the caller makes to the array are visible here.
 */
package com.obvivio.birt.data.impl.datamart;

import com.obvivio.birt.data.api.datamart.IDataMartDataSetDesign;

import org.eclipse.birt.data.engine.api.IBaseDataSetDesign;
import org.eclipse.birt.data.engine.api.IBaseResultIterator;
import org.eclipse.birt.data.engine.api.IColumnDefinition;
import org.eclipse.birt.data.engine.api.querydefn.BaseDataSetDesign;

/**
 * A shell DataSet Design referring to a data mart data set. 
 */
public class DataMartDataSetDesign extends BaseDataSetDesign implements
		IDataMartDataSetDesign
{
	/**
	 * Name of the data set inside the data mart, separate from the design's own name passed to the
	 * superclass.
	 */
	private String dataSetDataMartName;
	private IBaseDataSetDesign referencedDataSet;
	private IColumnDefinition[] projectedColumns;
	private IBaseResultIterator resultIterator;
	
	public DataMartDataSetDesign( String name, String dataMartDataSetName )
	{
		super (name);
		this.dataSetDataMartName = dataMartDataSetName;
	}
	
	public String getDataMartDataSetName( )
	{
		return this.dataSetDataMartName;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obvivio.birt.data.api.datamart.IDataMartDataSetDesign#getReferencedDataSet()
	 */
	public IBaseDataSetDesign getReferencedDataSet( )
	{
		return this.referencedDataSet;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obvivio.birt.data.api.datamart.IDataMartDataSetDesign#setReferencedDataSet(org.eclipse.birt.data.engine.api.IBaseDataSetDesign)
	 */
	public void setReferencedDataSet( IBaseDataSetDesign referencedDataSet )
	{
		this.referencedDataSet = referencedDataSet;
	}
	
	/**
	 * 
	 * @param projectedColumns
	 */
	public void setProjectedColumns( IColumnDefinition[] projectedColumns )
	{
		this.projectedColumns = projectedColumns;
	}
	
	public IColumnDefinition[] getProjectedColumns( )
	{
		return this.projectedColumns;
	}
	/**
	 * 
	 * @param resultIterator
	 */
	public void setDatamartResultset( IBaseResultIterator resultIterator )
	{
		this.resultIterator = resultIterator;
	}
	
	public IBaseResultIterator getDatamartResultSet( )
	{
		return this.resultIterator;
		
	}
}
