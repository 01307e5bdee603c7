/*
 * Adapts each row from a wrapped populator to the layout of a given result class by matching
 * fields by name, and closes the wrapped source on close when it is a data set result set. Fields
 * missing from the source row, or marked not accessible in the target metadata, come out as null,
 * so callers always see the target column count.
 */
package com.obvivio.birt.data.impl.datamart;

import org.eclipse.birt.data.engine.api.ICloseable;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.executor.ResultObject;
import org.eclipse.birt.data.engine.impl.document.viewing.IDataSetResultSet;
import org.eclipse.birt.data.engine.odi.IDataSetPopulator;
import org.eclipse.birt.data.engine.odi.IResultClass;
import org.eclipse.birt.data.engine.odi.IResultObject;

/**
 * Wrapper for a IDataSetPopulator for the IDataSetResultSet closing
 * hooking
 *
 */
public class DataMartDataSetPopulator implements IDataSetPopulator,
		ICloseable
{
	/**
	 * The wrapped source of rows; it is only closed by close when it is an IDataSetResultSet.
	 */
	private IDataSetPopulator dataSetResultSet;
	private IResultClass resultClass;
	

	/**
	 * @param populator
	 * @param resultClass
	 */
	public DataMartDataSetPopulator( IDataSetPopulator populator, IResultClass resultClass  )
	{
		this.dataSetResultSet = populator;
		this.resultClass = resultClass;
		
	}

	/* (non-Javadoc)
	 * @see org.eclipse.birt.data.engine.odi.IDataSetPopulator#next()
	 */
	public IResultObject next( ) throws DataException
	{
		// A null row from the source ends the iteration and is passed through unchanged.
		IResultObject rsObj = dataSetResultSet.next( );
		if ( rsObj == null )
		{
			return null;
		}
		// Result class field positions are 1-based, so field i is stored at array slot i - 1.
		Object[] value = new Object[resultClass.getFieldCount( )];
		for ( int i = 1; i <= resultClass.getFieldCount( ); i++ )
		{
			int fieldIndex = rsObj.getResultClass( )
					.getFieldIndex( resultClass.getFieldName( i ) );
			// For example, with target fields (A, B) and a source row holding only A, B finds no
			// positive index in the source and the row becomes [valueOfA, null].
			if ( fieldIndex > 0
					&& resultClass.getFieldMetaData( i ).isAccessible( ) )
			{
				value[i - 1] = rsObj.getFieldValue( resultClass.getFieldName( i ) );
			}
			else
			{
				value[i - 1] = null;
			}
		}
		return new ResultObject( resultClass, value );
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.birt.data.engine.api.ICloseable#close()
	 */
	public void close( ) throws DataException
	{
		// Populators that are not IDataSetResultSet are left open here.
		if ( dataSetResultSet != null
				&& dataSetResultSet instanceof IDataSetResultSet )
			( (IDataSetResultSet) dataSetResultSet ).close( );	
	}

}
