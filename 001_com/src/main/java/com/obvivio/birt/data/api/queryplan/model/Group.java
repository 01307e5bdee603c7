/*
 * Records one group of a query in the query plan model: its name, whether its sort key was pushed
 * down, its own filters and sorts, and an optional Subqueries node for queries nested under the
 * group. The filter and sort lists start empty and are never null, while subqueries stays null
 * until set. equals and hashCode compare all five fields, list order included.
 */
package com.obvivio.birt.data.api.queryplan.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A group of a query; sortKeyPushDown tells that its sort key was pushed down.
 */
public class Group implements IModelNode
{

	private String name;
	private boolean sortKeyPushDown;
	private Subqueries subqueries;
	private List<Filter> filters = new ArrayList<Filter>( );
	private List<Sort> sorts = new ArrayList<Sort>( );

	public String getName( )
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public boolean isSortKeyPushDown( )
	{
		return sortKeyPushDown;
	}

	public void setSortKeyPushDown( boolean sortKeyPushDown )
	{
		this.sortKeyPushDown = sortKeyPushDown;
	}

	public Subqueries getSubqueries( )
	{
		return subqueries;
	}

	public void setSubqueries( Subqueries subqueries )
	{
		this.subqueries = subqueries;
	}

	public void addFilter( Filter filter )
	{
		filters.add( filter );
	}

	public List<Filter> getFilters( )
	{
		return filters;
	}

	public void addSort( Sort sort )
	{
		sorts.add( sort );
	}

	public List<Sort> getSorts( )
	{
		return sorts;
	}

	@Override
	public int hashCode( )
	{
		return Objects.hash( name, sortKeyPushDown, subqueries, filters, sorts );
	}

	@Override
	public boolean equals( Object obj )
	{
		if ( this == obj )
			return true;
		// Only an exact class match is equal, as in AggrFunction.
		if ( obj == null || getClass( ) != obj.getClass( ) )
			return false;
		Group other = (Group) obj;
		return Objects.equals( name, other.name )
				&& sortKeyPushDown == other.sortKeyPushDown
				&& Objects.equals( subqueries, other.subqueries )
				&& Objects.equals( filters, other.filters )
				&& Objects.equals( sorts, other.sorts );
	}

	/**
	 * Order is subqueries, then filters, then sorts; the name and sortKeyPushDown flag are not
	 * children, so code that only walks children never sees them.
	 */
	public IModelNode[] getChildren( )
	{
		List<IModelNode> children = new ArrayList<IModelNode>( );
		if ( subqueries != null )
			children.add( subqueries );
		children.addAll( filters );
		children.addAll( sorts );
		return children.toArray( new IModelNode[0] );
	}
}
