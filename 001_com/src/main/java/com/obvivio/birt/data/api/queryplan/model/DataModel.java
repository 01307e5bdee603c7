/*
 * A query plan that also carries a name and a list of computed columns kept in insertion order.
 * getChildren returns the inherited queries followed by the computed columns as one child array
 * for tree traversal.
 */
package com.obvivio.birt.data.api.queryplan.model;

import java.util.ArrayList;
import java.util.List;

public class DataModel extends QueryPlan
{

	private String name;
	private List<ComputedColumn> computedColumns = new ArrayList<ComputedColumn>( );

	public String getName( )
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public ComputedColumn[] getComputedColumns( )
	{
		return computedColumns.toArray(new ComputedColumn[0]);
	}

	/**
	 * Null columns are silently skipped, so this is the only way a column enters the list and no
	 * null element is ever stored.
	 */
	public void addComputedColumn( ComputedColumn computedColumn )
	{
		if ( computedColumn != null )
		{
			computedColumns.add( computedColumn );
		}
	}

	public IModelNode[] getChildren( )
	{
		List<IModelNode> children = new ArrayList<IModelNode>( );
		if ( getQueries( ).size( ) > 0 )
		{
			for ( Query query : getQueries( ) )
			{
				children.add( query );
			}
		}
		if ( getComputedColumns( ).length > 0 )
		{
			for ( ComputedColumn col : getComputedColumns( ) )
			{
				children.add( col );
			}
		}
		return children.toArray( new IModelNode[0] );
	}

}
