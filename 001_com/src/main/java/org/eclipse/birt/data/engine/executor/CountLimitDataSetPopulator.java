/*
 * Pulls rows from a wrapped populator and repacks each one into the given result class by field
 * name, ending the stream early once a row limit is passed.
 */
package org.eclipse.birt.data.engine.executor;

import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.odi.IDataSetPopulator;
import org.eclipse.birt.data.engine.odi.IResultClass;
import org.eclipse.birt.data.engine.odi.IResultObject;

public class CountLimitDataSetPopulator implements IDataSetPopulator {
	
	private IDataSetPopulator dsp;
	private int countLimit;
	private int fetched;
	private IResultClass resultClass;
	public CountLimitDataSetPopulator( IDataSetPopulator dsp, int countLimit, IResultClass resultClass )
	{
		this.dsp = dsp;
		this.countLimit = countLimit;
		this.resultClass = resultClass;
	}
	/* (non-Javadoc)
	 * @see org.eclipse.birt.data.engine.odi.IDataSetPopulator#next()
	 */
	public IResultObject next( ) throws DataException
	{
		Object[] value = new Object[resultClass.getFieldCount( )];
		IResultObject ro = dsp.next( );
		if ( ro == null )
			return null;
		fetched++;
		// A limit of zero or less means no limit; with a limit of 3, the fourth source row raises
		// fetched to 4 and null is returned instead.
		if ( fetched > countLimit && countLimit > 0 )
			return null;
		for( int i =1; i<= resultClass.getFieldCount(); i++ ){
			// A positive index means the source row has a field of this name; otherwise the slot
			// is set to null.
			if( ro.getResultClass( ).getFieldIndex(resultClass.getFieldName( i )) > 0 ){
				value[i-1] =  ro.getFieldValue(resultClass.getFieldName( i ));
			}
			else{
				value[i-1] =  null;
			}
				
		}
		return new ResultObject( resultClass, value );
	}
}
