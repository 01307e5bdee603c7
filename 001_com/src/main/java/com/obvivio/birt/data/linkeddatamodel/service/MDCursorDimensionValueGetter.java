/*
 * Supplies a value from the dimension cursor that carries one given column on either the X or the
 * Y edge of the multidimensional cursor. The matching dimension cursor is found when setCursor
 * receives the cursor, so get relies on setCursor having run first.
 */
package com.obvivio.birt.data.linkeddatamodel.service;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IDimensionCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.ILinkedDataModelCursor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.data.engine.core.DataException;

public class MDCursorDimensionValueGetter extends MDCursorValueGetter {
	private IColumnMeta column;
	private IDimensionCursor dimCursor;
	private boolean xEdge;
	public MDCursorDimensionValueGetter(IColumnMeta column,boolean isXEdge)
	{
		this.column = column;
		this.xEdge = isXEdge;
	}
	@Override
	public Object get() throws DataException{
		try {
			// Reads position 0 of the matched dimension cursor.
			return this.dimCursor.getValue(0);
		} catch (LinkedDataModelException e) {
			throw DataException.wrap(e);
		}
	}
	@Override
	public  void setCursor( ILinkedDataModelCursor cursor, boolean isEmpty) throws DataException{
		super.setCursor(cursor, isEmpty);
		try {
			List<IDimensionCursor> dims = new ArrayList<IDimensionCursor>();
			 // An edge that is null contributes no dimension cursors.
			 if(this.xEdge){
				 if (this.cursor.getXEdge()!=null)
				 dims .addAll(this.cursor.getXEdge().getDimensionCursors());
			 }else{
				 if(this.cursor.getYEdge() != null)
				 dims.addAll(this.cursor.getYEdge().getDimensionCursors());
			 }
			 for(IDimensionCursor dimCursor :dims){
				 // Columns are compared with equals; if several dimension cursors match, the last
				 // one in the list is kept.
				 if(dimCursor.getDimColumn().equals(this.column)) {
					 this.dimCursor = dimCursor;
				 }
			 }

			 if (this.dimCursor == null) {
				// With no match, the column is reported by name as unsupported for this cross-tab
				// use and rethrown as a DataException.
				throw new LinkedDataModelException(
						LinkedDataModelException.ErrorCode.DoNotSupportUseNonHeaderColumnInLinkedDataModelXTab,
						new Object[] { column.getName() });
			 }
		} catch (LinkedDataModelException e) {
			throw DataException.wrap(e);
		}
	 
	}
	@Override
	public IAggregationDefinition getAggregationDefinition() throws DataException {
		return null;
	}

	@Override
	public IColumnMeta getColumnMeta() throws DataException {
		return this.column;
	}
}
