/*
 * Feeds rows from a flat linked data iterator into the data engine. Each next() advances the
 * iterator and copies the current value of every column, in getColumns() order, into a
 * ResultObject of the given result class. It returns null once the iterator is exhausted. Model
 * exceptions are rethrown wrapped as DataException.
 */
package com.obvivio.birt.data.linkeddatamodel.service.tabular;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;
import com.obvivio.birt.data.linkeddatamodel.api.IFlatDataSetIterator;

import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.executor.ResultObject;
import org.eclipse.birt.data.engine.odi.IDataSetPopulator;
import org.eclipse.birt.data.engine.odi.IResultClass;
import org.eclipse.birt.data.engine.odi.IResultObject;

public class LinkedDataSet implements IDataSetPopulator
{
	private IFlatDataSetIterator linkedData;
	private IResultClass rclass;
	
	public LinkedDataSet(IFlatDataSetIterator linkedDataSet, IResultClass resultClass)
	{
		this.linkedData = linkedDataSet;
		this.rclass = resultClass;
	}

	@Override
	public IResultObject next( ) throws DataException
	{
		try
		{
			if(!linkedData.next( ))
			{
				return null;
			}
			
			IColumn[] columns = linkedData.getColumns( );
			// Field i of the result object is column i of the iterator, so the result class must
			// list its fields in that same order.
			Object[] fieldsValue = new Object[columns.length];
			for(int i=0; i<columns.length; i++)
			{
				fieldsValue[i] = columns[i].getCurrentValue( );
			}
			return new ResultObject( rclass, fieldsValue );
		}
		catch ( LinkedDataModelException e )
		{
			throw DataException.wrap( e );
		}		
	}
}
