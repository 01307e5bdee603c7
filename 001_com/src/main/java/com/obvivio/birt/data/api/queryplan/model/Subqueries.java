package com.obvivio.birt.data.api.queryplan.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The subqueries of a query or a group.
 */
public class Subqueries implements IModelNode
{

	/**
	 * Shared by a query and a group. The order of the queries counts for equality.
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

	@Override
	public int hashCode( )
	{
		return Objects.hash( queries );
	}

	@Override
	public boolean equals( Object obj )
	{
		if ( this == obj )
			return true;
		// Only an exact class match is equal, as in AggrFunction.
		if ( obj == null || getClass( ) != obj.getClass( ) )
			return false;
		Subqueries other = (Subqueries) obj;
		return Objects.equals( queries, other.queries );
	}

	/**
	 * A new array is built on each call, so changing it leaves the list of queries as it was.
	 */
	public IModelNode[] getChildren( )
	{
		List<IModelNode> children = new ArrayList<IModelNode>( );
		children.addAll( queries );
		return children.toArray( new IModelNode[0] );
	}
}
