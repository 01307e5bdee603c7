/*
 * Adapts a data set design to the data mart design interface: construction goes through the base
 * adapter, and each data mart method forwards to the wrapped source by casting it to
 * IDataMartDataSetDesign. The source must therefore implement that interface, or any of these
 * calls throws ClassCastException. No state is kept here, so a referenced data set or result
 * iterator set through the adapter is stored on the source.
 */
package com.obvivio.birt.data.impl.datamart;

import com.obvivio.birt.data.api.datamart.IDataMartDataSetDesign;

import org.eclipse.birt.data.engine.api.IBaseDataSetDesign;
import org.eclipse.birt.data.engine.api.IBaseResultIterator;
import org.eclipse.birt.data.engine.api.IColumnDefinition;
import org.eclipse.birt.data.engine.impl.DataSetAdapter;

public class DataMartDataSetAdapter extends DataSetAdapter implements
		IDataMartDataSetDesign
{

	public DataMartDataSetAdapter( IBaseDataSetDesign source )
	{
		super( source );
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obvivio.birt.data.api.datamart.IDataMartDataSetDesign#getDataMartDataSetName()
	 */
	public String getDataMartDataSetName( )
	{
		return ( (IDataMartDataSetDesign) source ).getDataMartDataSetName( );
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obvivio.birt.data.api.datamart.IDataMartDataSetDesign#getReferencedDataSet()
	 */
	public IBaseDataSetDesign getReferencedDataSet( )
	{
		return ( (IDataMartDataSetDesign) source ).getReferencedDataSet( );
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obvivio.birt.data.api.datamart.IDataMartDataSetDesign#setReferencedDataSet(org.eclipse.birt.data.engine.api.IBaseDataSetDesign)
	 */
	public void setReferencedDataSet( IBaseDataSetDesign referencedDataSet )
	{
		( (IDataMartDataSetDesign) source ).setReferencedDataSet( referencedDataSet );
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obvivio.birt.data.api.datamart.IDataMartDataSetDesign#setDatamartResultset(org.eclipse.birt.data.engine.api.IBaseResultIterator)
	 */
	public void setDatamartResultset( IBaseResultIterator resultIterator )
	{
		( (IDataMartDataSetDesign) source ).setDatamartResultset(resultIterator);
	}
	
	/**
	 * Returns what was last set through setDatamartResultset, whether on this adapter or on the
	 * source directly.
	 */
	public IBaseResultIterator getDatamartResultSet( )
	{
		return( (IDataMartDataSetDesign) source ).getDatamartResultSet( );
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.obvivio.birt.data.api.datamart.IDataMartDataSetDesign#getProjectedColumns()
	 */
	public IColumnDefinition[] getProjectedColumns( )
	{
		return ((IDataMartDataSetDesign)source).getProjectedColumns( );
	}

}
