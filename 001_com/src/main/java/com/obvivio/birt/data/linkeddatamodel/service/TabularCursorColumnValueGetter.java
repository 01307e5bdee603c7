/*
 * Reads one column's value from the current row of a tabular cursor and converts it to the
 * column's declared data type. setCursor finds the column's position by matching its metadata, and
 * get then reads that position.
 */
package com.obvivio.birt.data.linkeddatamodel.service;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.ILinkedDataModelCursor;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.core.DataException;

public class TabularCursorColumnValueGetter extends TabularValueGetter
{
	private IColumnMeta column;
	/**
	 * Index of the column in the cursor's metadata; -1 until setCursor finds a matching entry.
	 */
	private int position;

	public TabularCursorColumnValueGetter( IColumnMeta column )
	{
		this.column = column;
		position = -1;
	}

	public Object get() throws DataException {
		try {
			// An empty cursor yields null without touching the cursor.
			if (isEmptyCursor)
				return null;
			Object obj = tabularCursor.getValue( position );
			// Nulls, and values of columns with unknown type, are returned as the cursor gave
			// them.
			if (obj != null && column != null && column.getDataType() != DataType.UNKNOWN_TYPE) {
				obj = DataTypeUtil.convert( obj, column.getDataType() );
			}
			return obj;
		} catch (LinkedDataModelException e) {
			throw DataException.wrap( e );
		} catch (BirtException ex) {
			throw DataException.wrap( ex );
		}
	}

	public IAggregationDefinition getAggregationDefinition() throws DataException {
		return null;
	}

	public IColumnMeta getColumnMeta() throws DataException {
		return column;
	}

	@Override
	public void setCursor( ILinkedDataModelCursor cursor, boolean isEmpty )
			throws DataException
	{
		// The parent stores the cursor and the empty flag first, since the search below reads
		// tabularCursor.
		super.setCursor( cursor, isEmpty );
		try
		{
			IColumnMeta[] metas = tabularCursor.getColumnMeta( );
			for ( int i = 0; i < metas.length; i++ )
			{
				// Matching uses IColumnMeta.equals, and the first match wins.
				if ( metas[i].equals( column ) )
				{
					this.position = i;
					break;
				}
			}
		}
		catch ( LinkedDataModelException e1 )
		{

		}
	}
}
