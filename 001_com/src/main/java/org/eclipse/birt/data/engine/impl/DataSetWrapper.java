/*
 * Translates a data set design into a query-plan DataSet with the same name. Each filter and
 * computed column of the design is converted to its model form and added to the DataSet. The
 * element map records every design element against the model element made from it. For ODA designs
 * the query text is copied in as the original text; other designs leave it unset.
 */
package org.eclipse.birt.data.engine.impl;

import com.obvivio.birt.data.api.queryplan.model.ComputedColumn;
import com.obvivio.birt.data.api.queryplan.model.DataSet;
import com.obvivio.birt.data.api.queryplan.model.Filter;
import com.obvivio.birt.data.api.queryplan.model.QueryText;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.data.engine.api.IBaseDataSetDesign;
import org.eclipse.birt.data.engine.api.IComputedColumn;
import org.eclipse.birt.data.engine.api.IFilterDefinition;
import org.eclipse.birt.data.engine.api.IOdaDataSetDesign;

/**
 * wrapper for the dataSet, includes some information of the dataSetDesign.
 *
 */
class DataSetWrapper implements IQueryContextVisitable
{
	private DataSet dataSet;
	private Map elementMap;
	
	public DataSetWrapper( IBaseDataSetDesign dataSetDesign )
	{
		dataSet = new DataSet( );
		elementMap = new HashMap( );
		dataSet.setName( dataSetDesign.getName( ) );
		for( IFilterDefinition tempFilter: (List<IFilterDefinition>) dataSetDesign.getFilters( ) )
		{
			Filter filter = QueryContextVisitorUtil.createOrdinaryFilterModel( tempFilter );
			// Each filter built in this loop is marked as not push-downable, whatever the model
			// factory set.
			filter.setPushDownable( false );
			dataSet.addFilter( filter );
			// Keys are the design objects, so a later element equal to an earlier one replaces its
			// entry.
			elementMap.put( tempFilter, filter );
		}
		
		for ( IComputedColumn tempCc : (List<IComputedColumn>) dataSetDesign.getComputedColumns( ) )
		{
			ComputedColumn cc = QueryContextVisitorUtil.createOrdinaryComputedColumnModel( tempCc );
			dataSet.addComputedColumn( cc );
			elementMap.put(tempCc, cc);
		}
		
		if ( dataSetDesign instanceof IOdaDataSetDesign )
		{
			QueryText qt = new QueryText( );
			qt.setOriginal( ((IOdaDataSetDesign) dataSetDesign).getQueryText( ) );
			dataSet.setQueryText( qt );
		}
	}
	
	public DataSet getDataSet()
	{
		return dataSet;
	}
	
	public Map getElementMap()
	{
		return elementMap;
	}
}
