/*
 * Records in the query plan model a data set by name with its query text, filters and computed
 * columns. The two lists start empty and grow only through the add methods or the lists the
 * getters return, while queryText stays null until set. equals and hashCode compare all four
 * fields, list order included.
 */
package com.obvivio.birt.data.api.queryplan.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The data set a query runs on.
 */
public class DataSet implements IModelNode
{

	private String name;
	private QueryText queryText;
	private List<Filter> filters = new ArrayList<Filter>( );
	private List<ComputedColumn> computedColumns = new ArrayList<ComputedColumn>( );

	public String getName( )
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public QueryText getQueryText( )
	{
		return queryText;
	}

	public void setQueryText( QueryText queryText )
	{
		this.queryText = queryText;
	}

	public void addFilter( Filter filter )
	{
		filters.add( filter );
	}

	public List<Filter> getFilters( )
	{
		return filters;
	}

	public void addComputedColumn( ComputedColumn computedColumn )
	{
		computedColumns.add( computedColumn );
	}

	public List<ComputedColumn> getComputedColumns( )
	{
		return computedColumns;
	}

	@Override
	public int hashCode( )
	{
		return Objects.hash( name, queryText, filters, computedColumns );
	}

	@Override
	public boolean equals( Object obj )
	{
		if ( this == obj )
			return true;
		// Only an exact class match is equal, as in AggrFunction.
		if ( obj == null || getClass( ) != obj.getClass( ) )
			return false;
		DataSet other = (DataSet) obj;
		return Objects.equals( name, other.name )
				&& Objects.equals( queryText, other.queryText )
				&& Objects.equals( filters, other.filters )
				&& Objects.equals( computedColumns, other.computedColumns );
	}

	/**
	 * Order is query text, then filters, then computed columns, each list in insertion order; for
	 * example, a text plus two filters and one column gives four children.
	 */
	public IModelNode[] getChildren( )
	{
		List<IModelNode> children = new ArrayList<IModelNode>( );
		if ( queryText != null )
			children.add( queryText );
		children.addAll( filters );
		children.addAll( computedColumns );
		return children.toArray( new IModelNode[0] );
	}
}
