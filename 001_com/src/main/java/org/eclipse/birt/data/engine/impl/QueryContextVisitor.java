/*
 * Builds a query-plan model from a query definition and then marks which of its parts are pushed
 * down. The constructor copies sorts, filters, groups and bindings into a Query model, records in
 * elementMap which model object came from which definition object, and hands the finished model to
 * the data context's query visitor. Later calls to visit receive wrappers. Data set and data model
 * wrappers add content and more map entries, query text wrappers set the effective text, and
 * pushdown wrappers look up their definition in elementMap and flag the matching model element.
 */
package org.eclipse.birt.data.engine.impl;

import com.obvivio.birt.data.api.IDataContext;
import com.obvivio.birt.data.api.queryplan.IQueryVisitor;
import com.obvivio.birt.data.api.queryplan.model.Binding;
import com.obvivio.birt.data.api.queryplan.model.ComputedColumn;
import com.obvivio.birt.data.api.queryplan.model.DataSet;
import com.obvivio.birt.data.api.queryplan.model.Filter;
import com.obvivio.birt.data.api.queryplan.model.Group;
import com.obvivio.birt.data.api.queryplan.model.Groups;
import com.obvivio.birt.data.api.queryplan.model.OdaOperator;
import com.obvivio.birt.data.api.queryplan.model.Query;
import com.obvivio.birt.data.api.queryplan.model.Sort;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.api.IFilterDefinition;
import org.eclipse.birt.data.engine.api.IGroupDefinition;
import org.eclipse.birt.data.engine.api.IQueryDefinition;
import org.eclipse.birt.data.engine.api.ISortDefinition;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.datatools.connectivity.oda.spec.result.FilterExpression;

/**
 * Query context visitor implementation
 */

class QueryContextVisitor implements IQueryContextVisitor
{
	/**
	 * Data engine (Context) reference.
	 */
	private IDataContext dataContext;

	/**
	 * Query model which to be visited.
	 */
	private Query queryModel;

	/**
	 * Query definition reference.
	 */
	private IQueryDefinition query;

	/**
	 * element map which can be used to find their query model
	 */
	private Map elementMap;

	/**
	 * 
	 * @param dataContext
	 * @param query
	 * @throws DataException
	 */
	public QueryContextVisitor( IDataContext dataContext, IQueryDefinition query )
		throws DataException
	{
		this.dataContext = dataContext;
        queryModel = new Query( );
    	queryModel.setName( query.getName( ) );
    	this.query = query;
    	elementMap = new HashMap();
        initializeQueryModel( );
        
        // The model is fully built before the context's visitor sees it. A null visitor, or one
        // that does not accept the query, skips this step.
        IQueryVisitor visitor = dataContext.getQueryVisitor( );
        // Because visit can only be called on an already constructed object, the visitor here sees
        // no data set, data model, effective query text or pushdown flag.
        if ( visitor != null && visitor.accept( queryModel ) )
        	visitor.visit( queryModel );
	}

	/**
	 * Builds the query model from the query definition.
	 * 
	 * @throws DataException
	 */
	private void initializeQueryModel( ) throws DataException
	{
		initSorts( );
		initFilters( );
		initGroups( );
		initBindings( );
	}

	/**
	 * The Groups model is set on the query even when the definition has no group list, leaving it
	 * empty. Group filters and sorts go into each Group model but, unlike the query-level ones,
	 * are not put in elementMap, so pushdown wrappers cannot reach them.
	 */
	private void initGroups( )
	{
		Groups groupsModel = new Groups( );
		if ( query.getGroups( ) != null )
		{
			for ( int i = 0; i < query.getGroups( ).size( ); i++ )
			{
				Group groupModel = new Group( );
				IGroupDefinition group = (IGroupDefinition) query.getGroups( )
						.get( i );
				groupModel.setName( group.getName( ) );
				if ( group.getFilters( ) != null )
				{
					for ( int j = 0; j < group.getFilters( ).size( ); j++ )
					{
						groupModel.addFilter( QueryContextVisitorUtil.createOrdinaryFilterModel( (IFilterDefinition) group.getFilters( )
								.get( j ) ) );
					}
				}
				if ( group.getSorts( ) != null )
				{
					for ( int j = 0; j < group.getSorts( ).size( ); j++ )
					{
						groupModel.addSort( QueryContextVisitorUtil.createOrdinarySortModel( (ISortDefinition) group.getSorts( )
								.get( j ) ) );
					}
				}
				groupsModel.addGroup( groupModel );

				elementMap.put( group, groupModel );
			}
			// The group list itself is the key, so a PushdownGroupsWrapper must carry an equal
			// list for its lookup to find this Groups model.
			elementMap.put( query.getGroups( ), groupsModel );
		}
		queryModel.setGroups( groupsModel );
	}

	private void initFilters( )
	{
		if ( query.getFilters( ) != null )
		{
			for ( int i = 0; i < query.getFilters( ).size( ); i++ )
			{
				IFilterDefinition filter = (IFilterDefinition)query.getFilters( )
						.get( i );
				
				Filter filterModel = QueryContextVisitorUtil.createOrdinaryFilterModel( filter );


				queryModel.addFilter( filterModel );
				
				// Keys are the definition objects, so lookups in visit depend on their equals and
				// hashCode; a wrapper's definition finds its model only if it matches a key stored
				// here.
				elementMap.put( filter, filterModel );
			}
		}
	}

	private void initSorts( )
	{
		if ( query.getSorts( ) != null )
		{
			for ( int i = 0; i < query.getSorts( ).size( ); i++ )
			{
				ISortDefinition sort = (ISortDefinition) query.getSorts( )
						.get( i );
				Sort sortModel = QueryContextVisitorUtil.createOrdinarySortModel( sort );


				queryModel.addSort( sortModel );
				elementMap.put( sort, sortModel );
			}
		}
	}

	private void initBindings( ) throws DataException
	{
		if ( query.getBindings( ) != null )
		{
			// Bindings are read from the map's values, so the model's binding order follows that
			// map's iteration order.
			Iterator it = query.getBindings( ).values( ).iterator( );
			while ( it.hasNext( ) )
			{
				IBinding binding = (IBinding) it.next( );
				Binding bindingModel = QueryContextVisitorUtil.createOrdinaryBindingModel( binding );

				queryModel.addBinding( bindingModel );
				elementMap.put( binding, bindingModel );
			}
		}
	}

	/*
	 * @see IQueryContextVisitor#visit(IQueryContextVisitable)
	 */
	public void visit( IQueryContextVisitable visitable ) throws DataException
	{
		// The data set and data model checks are separate ifs, while the query text and pushdown
		// cases form one else-if chain, so one visitable can match a first check and then one case
		// of the chain.
		if ( visitable instanceof DataSetWrapper )
		{
			queryModel.addDataSet( ( (DataSetWrapper) visitable ).getDataSet( ) );
			// The data set's own element map is merged in. It is the only source of computed
			// column entries, so a PushdownComputedColumnWrapper takes effect only after its
			// DataSetWrapper has been visited.
			elementMap.putAll( ((DataSetWrapper) visitable).getElementMap( ) );
		}
		
		if ( visitable instanceof DataModelWrapper )
			queryModel.setDataModel( ((DataModelWrapper)visitable).getDataModel( ));
		
		if ( visitable instanceof QueryTextWrapper )
		{
			// The effective text goes only on the first data set, and only when that data set
			// already has query text; with no data set list, nothing is set.
			if ( queryModel.getDataSet( ) != null
					&& ( (DataSet) queryModel.getDataSet( )
							.get( 0 ) )
							.getQueryText( ) != null )
			{
				( (DataSet) queryModel.getDataSet( )
						.get( 0 ) )
						.getQueryText( )
						.setEffective( ( (QueryTextWrapper) visitable ).getEffectiveQueryText( ) );
			}
		}
		else if ( visitable instanceof PushdownComputedColumnWrapper )
		{
			PushdownComputedColumnWrapper computedColumnWrapper = (PushdownComputedColumnWrapper) visitable;
			Object element = elementMap.get( computedColumnWrapper.getComputedColumnDefinition( ) );
			// instanceof is false for null, so a definition with no mapped model, or one mapped to
			// another kind of element, is ignored; the same holds in each branch below.
			if ( element instanceof ComputedColumn )
			{
				ComputedColumn column = (ComputedColumn) element;
				column.setPushDownable( true );
			}
		}
		else if ( visitable instanceof PushdownFilterWrapper )
		{
			PushdownFilterWrapper filterWrapper = (PushdownFilterWrapper) visitable;
			Object element = elementMap.get( filterWrapper.getFilterDefinition( ) );
			if ( element instanceof Filter )
			{
				Filter filter = (Filter) element;
				FilterExpression odaFilter = filterWrapper.getFilterExpression( );
				filter.setPushDownable( true );
				// The filter's operator gets an ODA operator that names the ODA expression by its
				// qualified id and copies its negatable flag.
				OdaOperator odaOperator = new OdaOperator( );
				filter.getOperator( ).setOdaOperator( odaOperator );
				odaOperator.setExprId( odaFilter.getQualifiedId( ) );
				odaOperator.setNegate( odaFilter.isNegatable( ) );
			}
		}
		else if ( visitable instanceof PushdownSortWrapper )
		{
			PushdownSortWrapper sortWrapper = (PushdownSortWrapper) visitable;
			Object element = elementMap.get( sortWrapper.getSortDefinition( ) );
			if ( element instanceof Sort )
			{
				Sort sort = (Sort) element;
				sort.setPushDownable( true );
			}
		}
		else if ( visitable instanceof PushdownGroupWrapper )
		{
			PushdownGroupWrapper groupWrapper = (PushdownGroupWrapper) visitable;
			Object element = elementMap.get( groupWrapper.getGroupDefinition( ) );
			if ( element instanceof Group )
			{
				Group group = (Group) element;
				// A single group only marks its sort key as pushed down, while
				// PushdownGroupsWrapper below marks the whole Groups model.
				group.setSortKeyPushDown( true );
			}
		}
		else if ( visitable instanceof PushdownGroupsWrapper )
		{
			PushdownGroupsWrapper groupsWrapper = (PushdownGroupsWrapper) visitable;
			Object element = elementMap.get( groupsWrapper.getGroupDefinitions( ) );
			if ( element instanceof Groups )
			{
				Groups groups = (Groups) element;
				groups.setPushDownable( true );
			}
		}
		else if ( visitable instanceof PushdownBindingWrapper )
		{
			PushdownBindingWrapper bindingWrapper = (PushdownBindingWrapper) visitable;
			Object element = elementMap.get( bindingWrapper.getBindingDefinition( ) );
			if ( element instanceof Binding )
			{
				Binding binding = (Binding) element;
				binding.setPushDownable( true );
			}
		}
	}

	/**
	 * Gets query model
	 * 
	 * @return the query model
	 */
	public Query getQuery( )
	{
		return this.queryModel;
	}

	/**
	 * @return the query
	 */
	public IQueryDefinition getQueryDefn( )
	{
		return query;
	}

}
