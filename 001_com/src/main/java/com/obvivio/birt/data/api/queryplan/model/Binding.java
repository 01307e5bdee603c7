/*
 * Records one column binding in the query plan model: name, push-down flag, expression and, for an
 * aggregate, its function and the groups it aggregates on. All fields start null or false and are
 * set one by one. equals and hashCode use all five, so plans compare by value, and getChildren
 * exposes the set nodes to code that walks the tree.
 */
package com.obvivio.birt.data.api.queryplan.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A column binding, with its aggregation if it has one.
 */
public class Binding implements IModelNode
{

	private String name;
	private boolean pushDownable;
	private Expression expression;
	private AggrFunction aggrFunction;
	private AggrOn aggrOn;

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

	public AggrFunction getAggrFunction( )
	{
		return aggrFunction;
	}

	public void setAggrFunction( AggrFunction aggrFunction )
	{
		this.aggrFunction = aggrFunction;
	}

	public AggrOn getAggrOn( )
	{
		return aggrOn;
	}

	public void setAggrOn( AggrOn aggrOn )
	{
		this.aggrOn = aggrOn;
	}

	@Override
	public int hashCode( )
	{
		return Objects.hash( name, pushDownable, expression, aggrFunction, aggrOn );
	}

	@Override
	public boolean equals( Object obj )
	{
		if ( this == obj )
			return true;
		// Only an exact class match is equal, as in AggrFunction.
		if ( obj == null || getClass( ) != obj.getClass( ) )
			return false;
		Binding other = (Binding) obj;
		// pushDownable counts, so the same binding recorded with and without push-down is not
		// equal.
		return Objects.equals( name, other.name )
				&& pushDownable == other.pushDownable
				&& Objects.equals( expression, other.expression )
				&& Objects.equals( aggrFunction, other.aggrFunction )
				&& Objects.equals( aggrOn, other.aggrOn );
	}

	/**
	 * Children come in the order expression, function, groups, skipping nulls, so a plain binding
	 * yields at most one and an empty one none.
	 */
	public IModelNode[] getChildren( )
	{
		List<IModelNode> children = new ArrayList<IModelNode>( );
		if ( expression != null )
			children.add( expression );
		if ( aggrFunction != null )
			children.add( aggrFunction );
		if ( aggrOn != null )
			children.add( aggrOn );
		return children.toArray( new IModelNode[0] );
	}
}
