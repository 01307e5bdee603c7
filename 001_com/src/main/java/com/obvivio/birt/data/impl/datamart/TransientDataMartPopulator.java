/*
 * Supplies rows to the data engine one at a time from a datamart result iterator. Each call to
 * next advances the iterator and builds a row shaped by the result class, reading each field by
 * name.
 */
package com.obvivio.birt.data.impl.datamart;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IBaseResultIterator;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.executor.ResultObject;
import org.eclipse.birt.data.engine.odi.IDataSetPopulator;
import org.eclipse.birt.data.engine.odi.IResultClass;
import org.eclipse.birt.data.engine.odi.IResultObject;

/**
 * IDataSetPopulator that reads rows from a datamart result iterator.
 */
public class TransientDataMartPopulator implements IDataSetPopulator {
	private IBaseResultIterator rs;
	private IResultClass resultClass;

	public TransientDataMartPopulator(IBaseResultIterator rs, IResultClass resultClass) {
		this.rs = rs;
		this.resultClass = resultClass;
	}

	/**
	 * Returns null once the iterator has no more rows, which marks the end of the data.
	 */
	public IResultObject next() throws DataException {
		try {
			if (!rs.next()) {
				return null;
			}
		} catch (BirtException e) {
			throw DataException.wrap(e);
		}
		// Fields are numbered from 1, so field i is stored in slot i - 1; a three-field class
		// fills slots 0 to 2.
		Object[] value = new Object[resultClass.getFieldCount()];

		for (int i = 1; i <= resultClass.getFieldCount(); i++) {
			try {
				// The inner row ID column does not exist in the datamart; it takes the iterator's
				// row index instead.
				if ("_$$_dte_inner_row_id_$$_".equals(resultClass.getFieldName(i)))
					value[i - 1] = rs.getRowIndex();
				else {
					value[i - 1] = rs.getValue(resultClass.getFieldName(i));
				}
			} catch (BirtException e) {
				// Computed columns are not in the data mart; the engine fills them later.
				if (!resultClass.isCustomField(i))
					throw DataException.wrap(e);
			}
		}
		// Slots whose read failed for a custom field remain null in the row.
		return new ResultObject(resultClass, value);

	}

}
