/*
 * Collects the parts of a tabular query as it is built. The column list and link set come in at
 * construction, and aggregation, filter, group, sort and sub-query entries are appended
 * afterwards. Each add method appends to a list or map that starts empty. Each getter returns that
 * same object, so callers see and can change the query's own state.
 */
package com.obvivio.birt.data.linkeddatamodel.api.query;

import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryContext;
import com.obvivio.birt.data.linkeddatamodel.api.server.ILinkDefinition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A tabular query: columns of data sets joined along links, with filters, groups, sorts,
 * aggregations and sub-queries. With isSummary, one row per innermost group is given.
 */
public class TabularQuery implements ITabularQuery
{
	private List<IColumnMeta> columns;
	private Set<ILinkDefinition> links;
	private boolean isSummary;
	private List<IAggregationDefinition> aggregations = new ArrayList<IAggregationDefinition>( );
	private List<IFilterDefinition> filters = new ArrayList<IFilterDefinition>( );
	private List<IGroupDefinition> groups = new ArrayList<IGroupDefinition>( );
	private List<ISortDefinition> sorts = new ArrayList<ISortDefinition>( );
	/**
	 * Keyed by the sub-query object itself, so adding the same query twice keeps one entry with
	 * the later locator. The LinkedHashMap iterates in insertion order.
	 */
	private Map<ITabularQuery, GroupLocator> subqueries = new LinkedHashMap<ITabularQuery, GroupLocator>( );
	private String queryId;
	/**
	 * Starts as a fresh context, so getContext returns null only after setContext is given null.
	 */
	private LinkedDataModelQueryContext context = new LinkedDataModelQueryContext( );

	public TabularQuery( List<IColumnMeta> columns, Set<ILinkDefinition> links, boolean isSummary )
	{
		this.columns = columns;
		this.links = links;
		this.isSummary = isSummary;
	}

	public List<IColumnMeta> getColumns( )
	{
		return this.columns;
	}

	public Set<ILinkDefinition> getLinks( )
	{
		return this.links;
	}

	public boolean isSummary( )
	{
		return this.isSummary;
	}

	/**
	 * Appends every entry of the given list, so repeated calls add more rather than replace. A
	 * null list throws.
	 */
	public void addAggregation( List<IAggregationDefinition> aggregations )
	{
		this.aggregations.addAll( aggregations );
	}

	public List<IAggregationDefinition> getAggregations( )
	{
		return this.aggregations;
	}

	public void addFilters( List<IFilterDefinition> filters )
	{
		this.filters.addAll( filters );
	}

	public List<IFilterDefinition> getFilters( )
	{
		return this.filters;
	}

	/**
	 * Outer group first.
	 */
	public void addGroupColumn( List<IGroupDefinition> groups )
	{
		// Appends after the groups already added, so across several calls the earlier groups stay
		// outermost.
		this.groups.addAll( groups );
	}

	public List<IGroupDefinition> getGroups( )
	{
		return this.groups;
	}

	public void addSorts( List<ISortDefinition> sorts )
	{
		this.sorts.addAll( sorts );
	}

	public List<ISortDefinition> getSorts( )
	{
		return this.sorts;
	}

	/**
	 * The sub-query is named by its query id.
	 */
	public void addSubquery( GroupLocator locator, ITabularQuery query )
	{
		this.subqueries.put( query, locator );
	}

	public Map<ITabularQuery, GroupLocator> getSubqueries( )
	{
		return this.subqueries;
	}

	public void setQueryId( String queryId )
	{
		this.queryId = queryId;
	}

	public String getQueryId( )
	{
		return this.queryId;
	}

	public void setContext( LinkedDataModelQueryContext context )
	{
		this.context = context;
	}

	public LinkedDataModelQueryContext getContext( )
	{
		return this.context;
	}
}
