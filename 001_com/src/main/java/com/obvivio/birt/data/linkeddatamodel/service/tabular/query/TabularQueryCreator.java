/*
 * Translates a BIRT query definition into a tabular query for the linked data model. Each binding
 * registers a value getter in a value fetcher and becomes either a result column or an
 * aggregation. Groups, filters and sorts pass through a QueryAdaptUtil built on the same
 * column-meta helper. Distinct queries are turned into grouping, and ACL row filters are added
 * last. Subqueries are built recursively: each gets its own fetcher, registered under the subquery
 * name in its parent's fetcher.
 */
package com.obvivio.birt.data.linkeddatamodel.service.tabular.query;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.GroupLocator;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ISortDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularQuery;
import com.obvivio.birt.data.linkeddatamodel.api.query.TabularQuery;
import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IQueryElementProvider;
import com.obvivio.birt.data.linkeddatamodel.impl.SelectorFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.service.ColumnMetaCreationUtil;
import com.obvivio.birt.data.linkeddatamodel.service.ILinkedDataModelValueGetter;
import com.obvivio.birt.data.linkeddatamodel.service.LinkedDataValueFetcher;
import com.obvivio.birt.data.linkeddatamodel.service.QueryAdaptUtil;
import com.obvivio.birt.data.linkeddatamodel.service.TabularCursorColumnValueGetter;
import com.obvivio.birt.data.linkeddatamodel.service.util.LinkedDataSetColumnUtil;

import it.uniroma3.mat.extendedset.intset.IntSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.birt.data.engine.api.IBaseQueryDefinition;
import org.eclipse.birt.data.engine.api.IBaseQueryResults;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.api.IGroupDefinition;
import org.eclipse.birt.data.engine.api.IQueryDefinition;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.api.ISubqueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.GroupDefinition;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.PreparedQueryUtil;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * An {@link ITabularQuery} creator
 * 
 */
public class TabularQueryCreator
{
	/**
	 * Builds a tabular query from the definition and fills the value fetcher used to read binding
	 * values from the cursor. For a top-level query the given parent fetcher is filled directly.
	 */
	public static ITabularQuery createQuery( IBaseQueryDefinition queryDefn,
			IQueryElementProvider queryElementProvider,
			Map<String, IAliasColumnDefinition> categoryToAliasColumnMap,
			Map<String, IScriptExpression> categoryToComputedColumnMap,
			Map<String, IntSet> aclSelection, IBaseQueryResults outerResults,
			Scriptable scope, LinkedDataValueFetcher parentValueFetcher,
			boolean isSubQuery, Scriptable dataMartScope ) throws DataException
	{
		try
		{
			ColumnMetaCreationUtil valueGetterCreator = new ColumnMetaCreationUtil( queryDefn,
					queryElementProvider,
					categoryToAliasColumnMap,
					categoryToComputedColumnMap,
					outerResults,
					Context.getCurrentContext( ),
					scope,
					dataMartScope );
			// Subqueries get a fresh fetcher, which is later attached to the parent under the
			// subquery name.
			LinkedDataValueFetcher valueFetcher = isSubQuery ? new LinkedDataValueFetcher( )
					: parentValueFetcher;
			List<IColumnMeta> columns = new ArrayList<IColumnMeta>( );
			ArrayList<IAggregationDefinition> aggrs = new ArrayList<IAggregationDefinition>( );
			for ( Map.Entry<String, IBinding> entry : ( (Map<String, IBinding>) queryDefn.getBindings( ) )
					.entrySet( ) )
			{
				IBinding b = entry.getValue( );
				ILinkedDataModelValueGetter g = valueGetterCreator.getBindingValueGetter( b.getBindingName( ) );
				valueFetcher.addValueGetter( b.getBindingName( ), g );
				// A getter with column meta adds a column (deduplicated by equals). A getter
				// without one contributes its aggregation definition.
				if ( g.getColumnMeta( ) != null )
				{
					if ( !columns.contains( g.getColumnMeta( ) ) )
						columns.add( g.getColumnMeta( ) );
				}
				else
				{
					aggrs.add( g.getAggregationDefinition( ) );
				}
			}

			// Groups, filters and sorts are adapted in this order, and the adapter also collects
			// any columns and aggregations they need.
			QueryAdaptUtil adapter = QueryAdaptUtil.newInstance( valueGetterCreator );
			adapter.adaptGroups( queryDefn.getGroups( ) );
			adapter.adaptFilters( queryDefn.getFilters( ) );
			adapter.adaptSorts( queryDefn.getSorts( ) );

			for ( IColumnMeta column : adapter.getColumns( ) )
				if ( !columns.contains( column ) )
					columns.add( column );
			// A date part is also a column of the result, e.g. "Date1/MONTH", which
			// dataSetRow["Date1"]["Month"] reads.
			for ( IColumnMeta column : columns )
				if ( LinkedDataSetColumnUtil.isDateColumn( column ) )
					valueFetcher.addValueGetter( LinkedDataSetColumnUtil.getColumnName( column ),
							new TabularCursorColumnValueGetter( column ) );
			aggrs.addAll( adapter.getAggregations( ) );

			// A subquery is a summary only if it has any aggregation; a top-level query takes the
			// flag from the definition, which must be an IQueryDefinition.
			boolean isSummary = isSubQuery ? aggrs.size( ) > 0
					: ( (IQueryDefinition) queryDefn ).isSummaryQuery( );
			// Distinct turns each plain binding (no aggregation function, no aggregate-on) into a
			// group keyed on that binding. For example, bindings A and B plus C = SUM yield groups
			// tmpDistinct_A and tmpDistinct_B.
			if ( queryDefn.getDistinctValue( ) )
			{
				List<IGroupDefinition> distinctGroups = new ArrayList<IGroupDefinition>( );
				for ( IBinding b : (Collection<IBinding>) queryDefn.getBindings( ).values( ) )
				{
					if ( b.getAggrFunction( ) == null
							&& b.getAggregatOns( ).size( ) <= 0 )
					{
						GroupDefinition g = new GroupDefinition( "tmpDistinct_"
								+ b.getBindingName( ) );
						g.setKeyColumn( b.getBindingName( ) );
						distinctGroups.add( g );
					}
				}
				adapter.adaptGroups( distinctGroups );
				Set<ISortDefinition> sortAppliesToGroup = new HashSet<ISortDefinition>( );
				// A sort on the same column as any adapted group, including groups from the
				// definition, sets that group's direction instead. A descending sort on A makes
				// group A descending.
				for ( com.obvivio.birt.data.linkeddatamodel.api.query.IGroupDefinition group : adapter.getGroups( ) )
				{
					if ( group.getColumn( ) == null )
						continue;
					for ( ISortDefinition sort : adapter.getSorts( ) )
					{
						if ( sort != null
								&& sort.getColumn( ) != null
								&& sort.getColumn( ).equals( group.getColumn( ) ) )
						{
							sortAppliesToGroup.add( sort );
							( (com.obvivio.birt.data.linkeddatamodel.api.query.GroupDefinition) group ).setSortDirection( sort.isAsc( ) );
						}
					}
				}
				// Sorts folded into a group are dropped from the adapter's sort list, and the
				// query is marked as a summary so rows collapse per group.
				adapter.getSorts( ).removeAll( sortAppliesToGroup );
				isSummary = true;
			}
			TabularQuery query = new TabularQuery( columns,
					queryElementProvider.getLinks( ),
					isSummary );
			query.addAggregation( aggrs );
			query.addFilters( adapter.getFilters( ) );
			query.addGroupColumn( adapter.getGroups( ) );
			query.addSorts( adapter.getSorts( ) );

			// ACL filters are added after the definition's own filters.
			populateACLSelectionFilters( aclSelection, query );

			if ( isSubQuery )
			{
				parentValueFetcher.addSubFetcher( queryDefn.getName( ),
						valueFetcher );
			}

			List<IGroupDefinition> groupDefns = queryDefn.getGroups( );
			// Group-level subqueries are located by 1-based group level: a subquery on the second
			// group gets GroupLocator(2).
			for ( int i = 0; i < queryDefn.getGroups( ).size( ); i++ )
			{
				for ( ISubqueryDefinition sub : (Collection<ISubqueryDefinition>) groupDefns.get( i )
						.getSubqueries( ) )
				{
					query.addSubquery( new GroupLocator( i + 1 ),
							createSubQuery( sub,
									queryElementProvider,
									categoryToAliasColumnMap,
									categoryToComputedColumnMap,
									aclSelection,
									outerResults,
									scope,
									valueFetcher,
									dataMartScope ) );
				}
			}
			// Query-level subqueries sit at level 0 when applied on group, or else at the detail
			// level. With 2 groups the detail level is 3.
			int detailLevel = queryDefn.getGroups( ).size( ) + 1;
			for ( ISubqueryDefinition sub : (Collection<ISubqueryDefinition>) queryDefn.getSubqueries( ) )
			{
				query.addSubquery( new GroupLocator( sub.applyOnGroup( ) ? 0
						: detailLevel ),
						createSubQuery( sub,
								queryElementProvider,
								categoryToAliasColumnMap,
								categoryToComputedColumnMap,
								aclSelection,
								outerResults,
								scope,
								valueFetcher,
								dataMartScope ) );
			}
			return query;
		}
		catch ( LinkedDataModelException e )
		{
			throw DataException.wrap( e );
		}
	}

	/**
	 * Adds one IN_INDEX row-selection filter per data set found in the ACL map. The filter goes on
	 * the first undecorated column of that data set. The copy keeps the caller's map unchanged
	 * while handled data sets are removed, so later columns of the same data set add no second
	 * filter. Data sets with no undecorated column in the query get no filter.
	 */
	private static void populateACLSelectionFilters(
			Map<String, IntSet> aclSelection, TabularQuery tqd )
			throws DataException
	{
		// If ACL selection is not in place, no op
		if ( aclSelection == null )
			return;
		// For each dataset that requires an ACL selection filter, generate it
		Map<String, IntSet> acls = new HashMap<String, IntSet>( aclSelection );
		List<IFilterDefinition> aclFilters = new ArrayList<IFilterDefinition>( );
		for ( IColumnMeta c : tqd.getColumns( ) )
		{
			try
			{
				if ( c.getDataSet( ) != null
						&& c.getDecorateType( ) == IColumnMeta.ColumnDecorator.NONE )
				{
					IntSet rowIds = acls.get( c.getDataSet( ).getName( ) );
					if ( rowIds == null )
						continue;
					aclFilters.add( new SelectorFilterDefinition( c,
							IFilterDefinition.FilterFunction.IN_INDEX,
							new Object[]
							{
								rowIds
							} ) );
					acls.remove( c.getDataSet( ).getName( ) );
				}
			}
			catch ( LinkedDataModelException e )
			{
				throw DataException.wrap( e );
			}
		}
		tqd.addFilters( aclFilters );
	}

	private static ITabularQuery createSubQuery(
			ISubqueryDefinition subQuery,
			IQueryElementProvider queryElementProvider,
			Map<String, IAliasColumnDefinition> categoryToAliasColumnMap,
			Map<String, IScriptExpression> categoryToComputedColumnMap,
			Map<String, IntSet> aclSelection, IBaseQueryResults outerResults,
			Scriptable scope, LinkedDataValueFetcher parentValueFetcher,
			Scriptable dataMartScope ) throws DataException
	{
		// Parent column bindings are mapped before createQuery reads the subquery's bindings.
		PreparedQueryUtil.mappingParentColumnBinding( subQuery );
		ITabularQuery query = createQuery( subQuery,
				queryElementProvider,
				categoryToAliasColumnMap,
				categoryToComputedColumnMap,
				aclSelection,
				outerResults,
				scope,
				parentValueFetcher,
				true,
				dataMartScope );
		// The subquery name serves as its query ID.
		query.setQueryId( subQuery.getName( ) );
		return query;
	}
}
