/*
 * Records one sort of the query plan model: an expression plus a push-down flag and a direction
 * flag. asc defaults to false, so a Sort whose direction is never set reads as descending. equals
 * and hashCode compare all three fields.
 */
package com.obvivio.birt.data.api.queryplan.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A sort; asc is true for ascending.
 */
public class Sort implements IModelNode
{

	private boolean pushDownable;
	private boolean asc;
	private Expression expression;

	public boolean isPushDownable( )
	{
		return pushDownable;
	}

	public void setPushDownable( boolean pushDownable )
	{
		this.pushDownable = pushDownable;
	}

	public boolean isAsc( )
	{
		return asc;
	}

	public void setAsc( boolean asc )
	{
		this.asc = asc;
	}

	public Expression getExpression( )
	{
		return expression;
	}

	public void setExpression( Expression expression )
	{
		this.expression = expression;
	}

	@Override
	public int hashCode( )
	{
		return Objects.hash( pushDownable, asc, expression );
	}

	@Override
	public boolean equals( Object obj )
	{
		if ( this == obj )
			return true;
		// Only an exact class match is equal, as in AggrFunction.
		if ( obj == null || getClass( ) != obj.getClass( ) )
			return false;
		Sort other = (Sort) obj;
		return pushDownable == other.pushDownable
				&& asc == other.asc
				&& Objects.equals( expression, other.expression );
	}

	/**
	 * Only the expression is a child, and there is none while it is null; both flags are left out
	 * of the tree.
	 */
	public IModelNode[] getChildren( )
	{
		List<IModelNode> children = new ArrayList<IModelNode>( );
		if ( expression != null )
			children.add( expression );
		return children.toArray( new IModelNode[0] );
	}
}
