/*
 * Routes column loader creation to one SingleDataSetColumnLoaderCreator per data set, each built
 * in the constructor from an entry of the data-set-name to StreamManager map.
 */
package com.obvivio.birt.data.linkeddatamodel.service;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IBaseColumnLoader;
import com.obvivio.birt.data.linkeddatamodel.api.server.IColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IColumnLoaderCreator;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;

public class ColumnLoaderCreator implements IColumnLoaderCreator
{
	private Map<String, SingleDataSetColumnLoaderCreator> dataSetName2ColumnLoaderCreator = new HashMap<String, SingleDataSetColumnLoaderCreator>( );
	
	public ColumnLoaderCreator( Map<String, StreamManager> dataSetName2StrManager ) throws DataException
	{
		for ( Map.Entry<String, StreamManager> entry : dataSetName2StrManager.entrySet( ) )
		{
			dataSetName2ColumnLoaderCreator.put( entry.getKey(), new SingleDataSetColumnLoaderCreator( entry.getValue( ) ) );
		}
	}

	public IBaseColumnLoader createColumn( IColumnDefinition column ) throws LinkedDataModelException
	{
		// The lookup key is the column's data set name; a name missing from the constructor's map
		// makes get return null and this call fail, so only supplied data sets can be used.
		return dataSetName2ColumnLoaderCreator.get( column.getDataSet( ).getName( ) ).createColumn( column );
	}
}
