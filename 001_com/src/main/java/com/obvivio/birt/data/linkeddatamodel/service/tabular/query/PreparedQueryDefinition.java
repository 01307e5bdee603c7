package com.obvivio.birt.data.linkeddatamodel.service.tabular.query;

import org.eclipse.birt.data.engine.api.IBaseQueryDefinition;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.api.IQueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.core.DataException;

/**
 * The query a linked data set query runs, adapted from the user's query, which is the one saved
 * to the document.
 */
public class PreparedQueryDefinition extends QueryDefinition
{
	private IBaseQueryDefinition originalQuery;

	/**
	 * Starts as a copy of the user's query.
	 */
	public PreparedQueryDefinition( IQueryDefinition originalQuery ) throws DataException
	{
		// Kept so the user's query stays reachable however this copy is adapted.
		this.originalQuery = originalQuery;
		setDataSetName( originalQuery.getDataSetName( ) );
		for ( Object binding : originalQuery.getBindings( ).values( ) )
			addBinding( (IBinding) binding );
		// The lists are new, but their elements are the same objects as the original's.
		getGroups( ).addAll( originalQuery.getGroups( ) );
		getFilters( ).addAll( originalQuery.getFilters( ) );
		getSorts( ).addAll( originalQuery.getSorts( ) );
		getSubqueries( ).addAll( originalQuery.getSubqueries( ) );
		setMaxRows( originalQuery.getMaxRows( ) );
		setIsSummaryQuery( originalQuery.isSummaryQuery( ) );
		setDistinctValue( originalQuery.getDistinctValue( ) );
		setQueryResultsID( originalQuery.getQueryResultsID( ) );
	}

	public IBaseQueryDefinition getOriginalQuery( )
	{
		return this.originalQuery;
	}
}
