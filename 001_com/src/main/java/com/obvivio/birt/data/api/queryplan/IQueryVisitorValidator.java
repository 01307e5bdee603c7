package com.obvivio.birt.data.api.queryplan;

import com.obvivio.birt.data.api.queryplan.model.Query;

import org.eclipse.birt.data.engine.core.DataException;

/**
 * Interface of query validator, invoked by Query Visitor
 *
 */
public interface IQueryVisitorValidator {
	
	/**
	 * check if supplied query is acceptable within this validator
	 * @param query
	 * @return
	 * @throws DataException
	 */
	public boolean validate( Query query) throws DataException;
}
