package com.obvivio.birt.data.linkeddatamodel.service;

import it.uniroma3.mat.extendedset.intset.IntSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.birt.data.engine.api.IBaseExpression;
import org.eclipse.birt.data.engine.api.IBaseQueryDefinition;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.api.IFilterDefinition;
import org.eclipse.birt.data.engine.api.ISortDefinition;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.eclipse.birt.data.engine.olap.api.query.IDimensionDefinition;
import org.eclipse.birt.data.engine.olap.api.query.IEdgeDefinition;
import org.eclipse.birt.data.engine.olap.api.query.IHierarchyDefinition;
import org.eclipse.birt.data.engine.olap.api.query.ILevelDefinition;

/**
 * What the user's ACLs let a linked data set query see: the data set at all, its columns (by
 * category), and per data set the rows.
 */
public class LinkedDataACLUtil
{
	private boolean dataSetAccessible;
	private Set<String> inaccessibleCategories;
	private Map<String, IntSet> rowSelection;

	/**
	 * @param rowSelection
	 *            data set name -> the rows the user may see; a data set without an entry shows
	 *            every row
	 */
	public LinkedDataACLUtil( boolean dataSetAccessible, Set<String> inaccessibleCategories,
			Map<String, IntSet> rowSelection )
	{
		this.dataSetAccessible = dataSetAccessible;
		this.inaccessibleCategories = inaccessibleCategories;
		this.rowSelection = rowSelection;
	}

	public boolean allowAccessDataSet( )
	{
		return this.dataSetAccessible;
	}

	public Map<String, IntSet> getRowSelection( )
	{
		return this.rowSelection;
	}

	/**
	 * Whether a binding, filter or sort of the query reads a column the user may not see.
	 */
	public boolean containsInaccessibleColumn( IBaseQueryDefinition query ) throws DataException
	{
		Map<String, IBinding> bindings = query.getBindings( );
		List<IBaseExpression> expressions = new ArrayList<IBaseExpression>( );
		for ( IBinding binding : bindings.values( ) )
			expressions.add( binding.getExpression( ) );
		for ( Object filter : query.getFilters( ) )
			expressions.add( ( (IFilterDefinition) filter ).getExpression( ) );
		for ( Object sort : query.getSorts( ) )
			expressions.add( ( (ISortDefinition) sort ).getExpression( ) );
		for ( IBaseExpression expression : expressions )
		{
			if ( expression == null )
				continue;
			// The query's bindings are passed along with each expression.
			for ( DataSetRow row : DataSetRowExprUtil.getReferencedDataSetRow( expression, bindings ) )
			{
				// Stops at the first inaccessible category. The set must be non-null.
				if ( inaccessibleCategories.contains( row.getColumnName( ) ) )
					return true;
			}
		}
		return false;
	}

	/**
	 * Whether a level of the cube query is a column the user may not see.
	 */
	public boolean containsInaccessibleColumn( ICubeQueryDefinition query )
	{
		// All three edges are checked and an absent edge is skipped. Level names are compared with
		// category names, as the cube's levels are named after categories.
		for ( int type : new int[]{ ICubeQueryDefinition.COLUMN_EDGE, ICubeQueryDefinition.ROW_EDGE, ICubeQueryDefinition.PAGE_EDGE } )
		{
			IEdgeDefinition edge = query.getEdge( type );
			if ( edge == null )
				continue;
			for ( IDimensionDefinition dimension : edge.getDimensions( ) )
			{
				for ( IHierarchyDefinition hierarchy : dimension.getHierarchy( ) )
				{
					for ( ILevelDefinition level : hierarchy.getLevels( ) )
					{
						if ( inaccessibleCategories.contains( level.getName( ) ) )
							return true;
					}
				}
			}
		}
		return false;
	}
}
