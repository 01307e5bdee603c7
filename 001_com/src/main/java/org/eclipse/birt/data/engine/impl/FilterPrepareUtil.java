package org.eclipse.birt.data.engine.impl;

import com.obvivio.birt.data.api.IOptimizableFilterDefinition;
import com.obvivio.birt.data.api.IOptionalFilterDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.data.engine.api.IBaseQueryDefinition;
import org.eclipse.birt.data.engine.api.IFilterDefinition;
import org.eclipse.birt.data.engine.api.IGroupDefinition;
import org.eclipse.birt.data.engine.api.ISubqueryDefinition;
import org.eclipse.birt.data.engine.core.DataException;

/**
 * Utility of prepare filters for query definition
 */
public class FilterPrepareUtil
{
	/**
	 * populate all OptionInstanceFilters to OrdinaryFilter for
	 * query/group/subquery. 
	 * 
	 * @param queryDefn
	 * @param context
	 * @throws DataException
	 */
	public static void prepareFilters( IBaseQueryDefinition queryDefn, ScriptContext context )
			throws DataException
	{
		//Ordinary filters for this query.
		FilterPrepareUtil.prepareFilters( queryDefn.getFilters( ), context );
		
		//Filters for sub-queries.
		Collection<ISubqueryDefinition> subs = queryDefn.getSubqueries( );
		
		// Sub-queries go through the overload that takes a whole query definition, so their groups
		// and nested sub-queries are prepared too.
		FilterPrepareUtil.prepareFilters( context, subs );
		
		//Filters for group; and subqueries in  group.
		for( IGroupDefinition groupDefn : (List<IGroupDefinition>) queryDefn.getGroups( ) )
		{
			for ( IBaseQueryDefinition sub : (Collection<IBaseQueryDefinition>) groupDefn.getSubqueries( ) )
			{
				// Group sub-queries are prepared before the group's own filters. Each of them
				// recurses into its own groups in the same way.
				FilterPrepareUtil.prepareFilters( sub, context );
			}
			
			FilterPrepareUtil.prepareFilters( groupDefn.getFilters( ), context );
		}
	}

	/**
	 * Check whether containing external filter or not.
	 * 
	 * @param filterList
	 * @param dataSetExtId
	 * @param dataSourceExtId
	 * @return true if some filter is supported by the extension only
	 */
	public static boolean containsExternalFilter( List filterList,
			String dataSetExtId, String dataSourceExtId )
	{
		// A null list has no filters, so the answer is false.
		if ( filterList != null )
		{
			for ( int i = 0; i < filterList.size( ); i++ )
			{
				// Filters that are not optimizable never count as extension-only.
				if ( filterList.get( i ) instanceof IOptimizableFilterDefinition )
				{
					IOptimizableFilterDefinition.FilterDefinitionType type = ( (IOptimizableFilterDefinition) filterList.get( i ) ).getFilterType( dataSetExtId,
							dataSourceExtId );
					if ( IOptimizableFilterDefinition.FilterDefinitionType.EXTENSION_SUPPORT_ONLY.equals( type ) )
						return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Prepares the filters of each sub-query.
	 * 
	 * @param context
	 * @param subs
	 * @throws DataException
	 */
	private static void prepareFilters( ScriptContext context,
			Collection<ISubqueryDefinition> subs ) throws DataException
	{
		for( ISubqueryDefinition sub : subs )
		{
			FilterPrepareUtil.prepareFilters( sub, context );
		}
	}
	
	/**
	 * Populates the optional filters and removes the inactive ones.
	 * 
	 * @param filters
	 * @param context
	 * @throws DataException
	 */
	public static void prepareFilters( List<IFilterDefinition> filters,
			ScriptContext context )
			throws DataException
	{
		// Inactive filters are only collected in the loop. Removing them there would shift the
		// later indexes and skip the next filter.
		List toBeRemoved = new ArrayList( );
		
		for ( int i = 0; i < filters.size( ); i++ )
		{
			if ( filters.get( i ) instanceof IOptionalFilterDefinition )
			{
				IOptionalFilterDefinition filter = (IOptionalFilterDefinition) filters.get( i );

				// Every optional filter is populated before its active state is read, even if it
				// ends up removed.
				filter.populate( context );
				if ( !filter.active( ) )
				{
					toBeRemoved.add( filter );
				}
			}
		}
		// removeAll drops every equal element, so a duplicate of an inactive filter is removed as
		// well.
		filters.removeAll( toBeRemoved );
	}
	
}
