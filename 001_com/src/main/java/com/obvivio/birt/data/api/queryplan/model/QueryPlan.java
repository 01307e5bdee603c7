package com.obvivio.birt.data.api.queryplan.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The queries recorded while a report's data is prepared and run, in the order they were met.
 */
public class QueryPlan implements IModelNode
{

	/**
	 * The order is the order the queries were added, and equality depends on it.
	 */
	private List<Query> queries = new ArrayList<Query>( );

	public void addQuery( Query query )
	{
		queries.add( query );
	}

	public List<Query> getQueries( )
	{
		return queries;
	}

	/**
	 * Compares the children, so a DataModel also compares its computed columns.
	 */
	@Override
	public int hashCode( )
	{
		return Arrays.hashCode( getChildren( ) );
	}

	@Override
	public boolean equals( Object obj )
	{
		if ( this == obj )
			return true;
		// Only an exact class match is equal, as in AggrFunction.
		if ( obj == null || getClass( ) != obj.getClass( ) )
			return false;
		// Compares the queries pairwise, in order.
		return Arrays.equals( getChildren( ), ( (QueryPlan) obj ).getChildren( ) );
	}

	public IModelNode[] getChildren( )
	{
		// The array is a copy, so changing it leaves the queries as they are.
		return queries.toArray( new IModelNode[0] );
	}
}
