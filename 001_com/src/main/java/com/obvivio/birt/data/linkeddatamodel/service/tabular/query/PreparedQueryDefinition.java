package com.obvivio.birt.data.linkeddatamodel.service.tabular.query;

import org.eclipse.birt.data.engine.api.IBaseQueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;

/**
 * The query a linked data set query runs, adapted from the user's query, which is the one saved
 * to the document.
 */
public class PreparedQueryDefinition extends QueryDefinition
{
	private IBaseQueryDefinition originalQuery;

	public PreparedQueryDefinition( IBaseQueryDefinition originalQuery )
	{
		this.originalQuery = originalQuery;
	}

	public IBaseQueryDefinition getOriginalQuery( )
	{
		return this.originalQuery;
	}
}
