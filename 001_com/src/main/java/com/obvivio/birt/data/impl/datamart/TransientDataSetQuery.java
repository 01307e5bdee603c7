/*
 * Engine query object that carries a datamart result iterator and the result class describing its
 * columns, so that the executor can pass both on.
 */
package com.obvivio.birt.data.impl.datamart;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IBaseResultIterator;
import org.eclipse.birt.data.engine.executor.BaseQuery;
import org.eclipse.birt.data.engine.odi.IResultClass;

public class TransientDataSetQuery extends BaseQuery {
	private IBaseResultIterator dataMartResultSet;
	private IResultClass resultClass;

	public TransientDataSetQuery(IBaseResultIterator dataMartResultSet, IResultClass resultClass) {
		this.dataMartResultSet = dataMartResultSet;
		this.resultClass = resultClass;
	}

	/**
	 * Closes the iterator if there is one; a BirtException raised while closing is discarded.
	 */
	public void close() {
		if (dataMartResultSet != null) {
			try {
				dataMartResultSet.close();
			} catch (BirtException e) {
			}
		}
	}
	
	/**
	 * Returns the result class given to the constructor.
	 */
	public IResultClass getResultClass() {
		return resultClass;
	}

}
