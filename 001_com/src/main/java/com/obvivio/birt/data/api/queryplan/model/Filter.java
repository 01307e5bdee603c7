/*
 * Records a filter of the query plan model in either of two shapes: a single expression, or two
 * operands with an operator, plus a push-down flag. Each part is null when unused, and nothing
 * here stops both shapes from being set at once. equals and hashCode compare all five fields.
 */
package com.obvivio.birt.data.api.queryplan.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A filter: either an expression, or operands with an operator.
 */
public class Filter implements IModelNode
{

	private boolean pushDownable;
	private Expression expression;
	private Expression operand1;
	private Expression operand2;
	private Operator operator;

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

	public Expression getOperand1( )
	{
		return operand1;
	}

	public void setOperand1( Expression operand1 )
	{
		this.operand1 = operand1;
	}

	public Expression getOperand2( )
	{
		return operand2;
	}

	public void setOperand2( Expression operand2 )
	{
		this.operand2 = operand2;
	}

	public Operator getOperator( )
	{
		return operator;
	}

	public void setOperator( Operator operator )
	{
		this.operator = operator;
	}

	@Override
	public int hashCode( )
	{
		return Objects.hash( pushDownable, expression, operand1, operand2, operator );
	}

	@Override
	public boolean equals( Object obj )
	{
		if ( this == obj )
			return true;
		// Only an exact class match is equal, as in AggrFunction.
		if ( obj == null || getClass( ) != obj.getClass( ) )
			return false;
		Filter other = (Filter) obj;
		// Two filters with the same parts are unequal if only one was pushed down.
		return pushDownable == other.pushDownable
				&& Objects.equals( expression, other.expression )
				&& Objects.equals( operand1, other.operand1 )
				&& Objects.equals( operand2, other.operand2 )
				&& Objects.equals( operator, other.operator );
	}

	/**
	 * Non-null parts come in the order expression, operand1, operand2, operator; for example, a
	 * comparison with both operands and an operator gives three children, and an expression-only
	 * filter gives one.
	 */
	public IModelNode[] getChildren( )
	{
		List<IModelNode> children = new ArrayList<IModelNode>( );
		if ( expression != null )
			children.add( expression );
		if ( operand1 != null )
			children.add( operand1 );
		if ( operand2 != null )
			children.add( operand2 );
		if ( operator != null )
			children.add( operator );
		return children.toArray( new IModelNode[0] );
	}
}
