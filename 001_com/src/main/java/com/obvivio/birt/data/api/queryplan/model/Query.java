/*
 * Records one query of the query plan model with its data sets, data model, bindings, filters,
 * sorts, groups and subqueries; Query nodes also sit under Subqueries, so nested queries use the
 * same type. The lists for bindings, filters and sorts start empty, while dataSets, dataModel,
 * groups and subqueries stay null until set or added. equals and hashCode compare all nine fields,
 * so list order and null versus set both matter.
 */
package com.obvivio.birt.data.api.queryplan.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One query: its data set, bindings, filters, sorts, groups and subqueries.
 */
public class Query implements IModelNode
{

	private String name;
	/**
	 * Stored as a plain string, separate from any data set's QueryText node, and it is not a child
	 * node.
	 */
	private String effectiveQueryText;
	/**
	 * Stays null until the first data set is added; callers keep the first one by that test.
	 */
	private List<DataSet> dataSets;
	private DataModel dataModel;
	private List<Binding> bindings = new ArrayList<Binding>( );
	private List<Filter> filters = new ArrayList<Filter>( );
	private List<Sort> sorts = new ArrayList<Sort>( );
	private Groups groups;
	private Subqueries subqueries;

	public String getName( )
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public String getEffectiveQueryText( )
	{
		return effectiveQueryText;
	}

	public void setEffectiveQueryText( String effectiveQueryText )
	{
		this.effectiveQueryText = effectiveQueryText;
	}

	/**
	 * Creates the list on the first call, so getDataSet returns null rather than an empty list for
	 * a query with no data set.
	 */
	public void addDataSet( DataSet dataSet )
	{
		if ( dataSets == null )
			dataSets = new ArrayList<DataSet>( );
		dataSets.add( dataSet );
	}

	/**
	 * Returns the raw list itself, null before any add; changes to it change this query.
	 */
	public List getDataSet( )
	{
		return dataSets;
	}

	public DataModel getDataModel( )
	{
		return dataModel;
	}

	public void setDataModel( DataModel dataModel )
	{
		this.dataModel = dataModel;
	}

	public void addBinding( Binding binding )
	{
		bindings.add( binding );
	}

	public List<Binding> getBindings( )
	{
		return bindings;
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

	public Groups getGroups( )
	{
		return groups;
	}

	public void setGroups( Groups groups )
	{
		this.groups = groups;
	}

	public Subqueries getSubqueries( )
	{
		return subqueries;
	}

	public void setSubqueries( Subqueries subqueries )
	{
		this.subqueries = subqueries;
	}

	@Override
	public int hashCode( )
	{
		return Objects.hash( name, effectiveQueryText, dataSets, dataModel,
				bindings, filters, sorts, groups, subqueries );
	}

	@Override
	public boolean equals( Object obj )
	{
		if ( this == obj )
			return true;
		// Only an exact class match is equal, as in AggrFunction.
		if ( obj == null || getClass( ) != obj.getClass( ) )
			return false;
		Query other = (Query) obj;
		// A query whose data set list was emptied through getDataSet is not equal to one that
		// never had a data set, since an empty list does not equal null.
		return Objects.equals( name, other.name )
				&& Objects.equals( effectiveQueryText, other.effectiveQueryText )
				&& Objects.equals( dataSets, other.dataSets )
				&& Objects.equals( dataModel, other.dataModel )
				&& Objects.equals( bindings, other.bindings )
				&& Objects.equals( filters, other.filters )
				&& Objects.equals( sorts, other.sorts )
				&& Objects.equals( groups, other.groups )
				&& Objects.equals( subqueries, other.subqueries );
	}

	/**
	 * In the order the writer puts them: data sets, data model, bindings, filters, sorts, groups,
	 * subqueries.
	 */
	public IModelNode[] getChildren( )
	{
		List<IModelNode> children = new ArrayList<IModelNode>( );
		if ( dataSets != null )
			children.addAll( dataSets );
		if ( dataModel != null )
			children.add( dataModel );
		children.addAll( bindings );
		children.addAll( filters );
		children.addAll( sorts );
		if ( groups != null )
			children.add( groups );
		if ( subqueries != null )
			children.add( subqueries );
		return children.toArray( new IModelNode[0] );
	}
}
