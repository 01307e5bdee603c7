/*
 * Snapshots a query definition and its ODA data set design so that changes made during query
 * optimization can be undone. collectOriginalInfo copies the query's filter, group and sort lists,
 * each group's sort direction, each binding's expression by name, and the data set's computed
 * columns and filters. rollback then writes these back into the same query and data set objects.
 * rollback skips any part whose snapshot was never collected, so collectOriginalInfo must run
 * first.
 */
package org.eclipse.birt.data.engine.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.birt.data.engine.api.IBaseExpression;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.api.IOdaDataSetDesign;
import org.eclipse.birt.data.engine.api.IQueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.GroupDefinition;
import org.eclipse.birt.data.engine.core.DataException;

/**
 * Helper for implements query optimization rollback mechanism
 */
public class OptimizationRollbackHelper 
{
	private IQueryDefinition queryDefn;
	private IOdaDataSetDesign dataSetDesign;

	/**
	 * Both stay null until collectOriginalInfo runs, and rollback restores only the parts that are
	 * not null.
	 */
	private OriginalQueryInfo originalQueryInfo;
	private OriginalDataSetDesignInfo originalDataSetDesignInfo;
	
	private static class OriginalQueryInfo
	{
		/**
		 * Kept apart from groups because the copied list holds the same GroupDefinition objects,
		 * so a direction changed on a group in place would otherwise be lost; entries line up by
		 * index with groups.
		 */
		private List<Integer> groupSortDirections;
		private List groups;
		private List filters;
		private List sorts;
		/**
		 * Only each binding's name and expression are kept, not the binding object, so rollback
		 * restores expressions on whatever binding objects the query holds under those names at
		 * that time.
		 */
		private Map<String, IBaseExpression> bindingExprs;
	}
	
	private static class OriginalDataSetDesignInfo
	{
		private List computedColumns;
		private List filters;
	}
	
	/**
	 * 
	 * @param queryDefn
	 * @param dataSetDesign
	 */
	public OptimizationRollbackHelper( IQueryDefinition queryDefn, IOdaDataSetDesign dataSetDesign )
	{
		assert queryDefn != null && dataSetDesign != null;
		this.queryDefn = queryDefn;
		this.dataSetDesign = dataSetDesign;
	}
	
	/**
	 * Collect original queryDefinition and dataSetDesign info for rollback usage
	 * @throws DataException
	 */
	public void collectOriginalInfo( ) throws DataException
	{
		{
			originalQueryInfo = new OriginalQueryInfo();
			originalQueryInfo.filters = new ArrayList<Object>(queryDefn.getFilters( ));
			originalQueryInfo.groups = new ArrayList<Object>(queryDefn.getGroups( ));
			
			// Every group must be a GroupDefinition, or the cast throws ClassCastException.
			originalQueryInfo.groupSortDirections = new ArrayList<Integer>();
			for ( Object group : originalQueryInfo.groups )
			{
				GroupDefinition groupDefn = (GroupDefinition) group;
				originalQueryInfo.groupSortDirections.add( groupDefn.getSortDirection() );
			}			
			originalQueryInfo.sorts = new ArrayList<Object>(queryDefn.getSorts( ));
			
			originalQueryInfo.bindingExprs = new HashMap<String, IBaseExpression>();
			for ( Object value : queryDefn.getBindings().values() )
			{
				IBinding binding = (IBinding) value;
				originalQueryInfo.bindingExprs.put( binding.getBindingName(), binding.getExpression() );
			}				
		}

		{
			originalDataSetDesignInfo = new OriginalDataSetDesignInfo();
			originalDataSetDesignInfo.computedColumns = new ArrayList<Object>(dataSetDesign.getComputedColumns());
			originalDataSetDesignInfo.filters = new ArrayList<Object>(dataSetDesign.getFilters());
		}
	}
	
	/**
	 * Restores the collected query and data set design info.
	 * 
	 * @throws DataException
	 */
	public void rollback( ) throws DataException
	{
		if ( originalQueryInfo != null )
		{
			// iterate over a copy, since bindings may be removed from the map
			Set newNames = new HashSet( queryDefn.getBindings( ).keySet( ) );
			for ( Object name : newNames )
			{
				// A name absent from the snapshot was added after collection and is dropped. For
				// example, if the bindings were originally {a, b} and are now {a, b, c} with a
				// rewritten, c is removed and a and b get their saved expressions back.
				if ( !originalQueryInfo.bindingExprs.containsKey( name ) )
				{
					queryDefn.getBindings( ).remove( name );
				}
				else
				{
					IBaseExpression originalExpr = originalQueryInfo.bindingExprs.get( name );
					IBinding binding = (IBinding) queryDefn.getBindings( ).get( name );
					
					binding.setExpression( originalExpr );
				}
			}
			
			// Clearing and refilling the list the getter returns restores the saved contents and
			// order without giving the query a new list.
			queryDefn.getFilters( ).clear( );
			for ( Object filter : originalQueryInfo.filters )
			{
				queryDefn.getFilters( ).add( filter );
			}
			
			queryDefn.getGroups( ).clear( );
			int i = 0;
			for ( Object group : originalQueryInfo.groups )
			{
				GroupDefinition groupDefn = (GroupDefinition) group;
				// i walks groups and groupSortDirections together, since both were filled in the
				// same loop order.
				groupDefn.setSortDirection( originalQueryInfo.groupSortDirections.get( i ) );
				queryDefn.getGroups( ).add( groupDefn );
				i++;
			}
			
			queryDefn.getSorts( ).clear( );
			for ( Object sort : originalQueryInfo.sorts )
			{
				queryDefn.getSorts( ).add( sort );
			}				
		}
		
		if ( originalDataSetDesignInfo != null )
		{
			dataSetDesign.getFilters( ).clear( );
			for ( Object filter : originalDataSetDesignInfo.filters )
			{
				dataSetDesign.getFilters( ).add( filter );
			}
			
			dataSetDesign.getComputedColumns( ).clear( );
			for ( Object column : originalDataSetDesignInfo.computedColumns )
			{
				dataSetDesign.getComputedColumns( ).add( column );
			}			
		}
	}	
}
