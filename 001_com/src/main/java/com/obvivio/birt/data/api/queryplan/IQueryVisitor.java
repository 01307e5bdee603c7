package com.obvivio.birt.data.api.queryplan;

import com.obvivio.birt.data.api.queryplan.model.Query;

import org.eclipse.birt.data.engine.core.DataException;

/**
 * IQueryVisitor is to visit and optimize query after its creation 
 */

public interface IQueryVisitor {
	
	/**
	 * visit query to optimize query
	 * @param query
	 * @throws DataException
	 */
	public void visit( Query query) throws DataException;
	
	/**
	 * check if supplied query is accepted by this visitor
	 * @param query
	 * @return
	 * @throws DataException
	 */
	public boolean accept(Query query) throws DataException;
}
