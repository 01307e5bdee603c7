package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.ILinkDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.ILinkedDataModelDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IQueryElementProvider;

import java.util.Map;
import java.util.Set;

/**
 * A linked data model over the data sets of a data mart: an alias column is the column of its
 * original in the data set of its alias data set.
 */
public class LinkedDataModelElementProvider implements IQueryElementProvider
{
	private ILinkedDataModelDefinition model;
	private Map<String, ColumnStoreDataSet> dataSets;

	/**
	 * @param dataSets
	 *            alias data set name -> its data set
	 */
	public LinkedDataModelElementProvider( ILinkedDataModelDefinition model, Map<String, ColumnStoreDataSet> dataSets )
	{
		this.model = model;
		this.dataSets = dataSets;
	}

	public Set<ILinkDefinition> getLinks( )
	{
		return model.getLinks( );
	}

	public IColumnMeta getColumnMeta( IAliasColumnDefinition column )
	{
		// Keyed by the alias data set name; a name not in the map gives null and a
		// NullPointerException below.
		ColumnStoreDataSet dataSet = dataSets.get( column.getDataSet( ).getName( ) );
		// The name is the alias column's own name; the type and position come from its original.
		// The position is -1 when the original's name is not in the data set.
		return new ColumnMeta( dataSet, column.getName( ), column.getOriginal( ).getDataType( ),
				dataSet.getColumnPosition( column.getOriginal( ).getName( ) ), IColumnMeta.ColumnDecorator.NONE );
	}
}
