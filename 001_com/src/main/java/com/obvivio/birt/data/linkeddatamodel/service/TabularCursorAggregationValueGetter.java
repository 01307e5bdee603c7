/*
 * Reads one named aggregation's value from the tabular cursor that setCursor stored.
 */
package com.obvivio.birt.data.linkeddatamodel.service;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

import org.eclipse.birt.data.engine.core.DataException;

public class TabularCursorAggregationValueGetter extends TabularValueGetter
{
	private IAggregationDefinition aggr;
	private String aggrName;

	public TabularCursorAggregationValueGetter( IAggregationDefinition aggr ) {
		this.aggr = aggr;
		this.aggrName = aggr.getName();
	}

	public Object get() throws DataException {
		try {
			// The cursor must have been set first; cursor errors are rethrown as DataException.
			return tabularCursor.getAggregationValue( aggrName );
		} catch (LinkedDataModelException e) {
			throw DataException.wrap( e );
		}
	}

	public IAggregationDefinition getAggregationDefinition() throws DataException {
		return aggr;
	}

	public IColumnMeta getColumnMeta() throws DataException {
		// An aggregation has no column metadata, so callers get null.
		return null;
	}
}
