/*
 * Holds a new data model named after the linked data set design's data object, plus an element map
 * that starts empty. Both getters return the held objects themselves, so changes made through them
 * stay in this wrapper.
 */
package org.eclipse.birt.data.engine.impl;

import com.obvivio.birt.data.api.queryplan.model.DataModel;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.ILinkedDataSetDesign;

import java.util.HashMap;
import java.util.Map;

/**
 * wrapper for the data model query
 *
 */
class DataModelWrapper implements IQueryContextVisitable
{
	private DataModel dataModel;
	private Map elementMap;
	
	public DataModelWrapper(ILinkedDataSetDesign linkedDataSetDesign )
	{
		dataModel = new DataModel( );
		elementMap = new HashMap( );
		dataModel.setName( linkedDataSetDesign.getDataObject( ) );
	}
	
	public DataModel getDataModel()
	{
		return dataModel;
	}
	
	public Map getElementMap()
	{
		return elementMap;
	}
}
