package com.obvivio.birt.data.api.queryplan;

import com.obvivio.birt.data.api.queryplan.model.Query;
import com.obvivio.birt.data.api.queryplan.model.QueryPlan;

import org.eclipse.birt.data.engine.core.DataException;

/**
 * 
 * Default Query Visitor Implementation
 *
 */
public class DefaultQueryVisitor implements IQueryVisitor{
	
	private QueryPlan queryPlan;
	private IQueryVisitorValidator validator;
	

	/**
	 * constructor of DefaultQueryVisitor
	 */
	
	public DefaultQueryVisitor( )
	{
		queryPlan = new QueryPlan();
	}
	
	/**
	 * set validator of this default query visitor
	 * @param validator
	 */
	public void setValidator( IQueryVisitorValidator validator )
	{
		this.validator = validator;
	}

	
	
	public void visit( Query query ) throws DataException
	{
		// Every visited query is added to the plan; visit does not call accept, so callers wanting
		// filtering must check accept first.
		queryPlan.addQuery( query );
	}

	public boolean accept( Query query ) throws DataException 
	{
		// Without a validator every query is accepted.
		if (validator == null )
			return true;
		return validator.validate( query );		
	}

	
	/** 
	 * get query plan
	 * @return
	 */
	public QueryPlan getQueryPlan( )
	{
		return queryPlan;
	}
}
