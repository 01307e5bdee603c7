package com.obvivio.birt.data.linkeddatamodel.service;

import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.ILinkedDataModelCursor;

import org.eclipse.birt.data.engine.core.DataException;

/**
 * Retrieve data from linked data model
 */
public interface ILinkedDataModelValueGetter
{
	/**
	 * set the current exec context's position
	 * 
	 * @param cursor
	 * @param forward
	 *            forward or backward
	 * @throws DataException
	 */
	public void setCursor( ILinkedDataModelCursor cursor, boolean forward )
			throws DataException;

	/**
	 * get the column meta of current getter
	 * 
	 * @return
	 * @throws DataException
	 */
	public IColumnMeta getColumnMeta( ) throws DataException;

	/**
	 * get the aggregation definition if there is any aggregation
	 * 
	 * @return
	 * @throws DataException
	 */
	public IAggregationDefinition getAggregationDefinition( )
			throws DataException;

	/**
	 * get the value
	 * 
	 * @return
	 * @throws DataException
	 */
	public Object get( ) throws DataException;
}
