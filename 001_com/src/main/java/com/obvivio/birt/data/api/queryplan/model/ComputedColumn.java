/*
 * Records a data set's computed column in the query plan model as a name, a push-down flag and an
 * optional expression. equals and hashCode compare all three fields, so two columns that differ
 * only in pushDownable are unequal.
 */
package com.obvivio.birt.data.api.queryplan.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A computed column of a data set.
 */
public class ComputedColumn implements IModelNode
{

	private String name;
	private boolean pushDownable;
	private Expression expression;

	public String getName( )
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public boolean isPushDownable( )
	{
		return pushDownable;
	}

	public void setPushDownable( boolean pushDownable )
	{
		this.pushDownable = pushDownable;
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
		return Objects.hash( name, pushDownable, expression );
	}

	@Override
	public boolean equals( Object obj )
	{
		if ( this == obj )
			return true;
		// Only an exact class match is equal, as in AggrFunction.
		if ( obj == null || getClass( ) != obj.getClass( ) )
			return false;
		ComputedColumn other = (ComputedColumn) obj;
		return Objects.equals( name, other.name )
				&& pushDownable == other.pushDownable
				&& Objects.equals( expression, other.expression );
	}

	/**
	 * Yields the expression as the only child, or an empty array while it is null; the name and
	 * flag are not child nodes.
	 */
	public IModelNode[] getChildren( )
	{
		List<IModelNode> children = new ArrayList<IModelNode>( );
		if ( expression != null )
			children.add( expression );
		return children.toArray( new IModelNode[0] );
	}
}
