package com.obvivio.common.breparser.engine.expr;

import com.obvivio.common.breparser.api.IBirtExpressionParser;

/**
 * A number literal, kept as its text; toString gives that text.
 */
public class ConstantNumberExpr implements IBreExpression
{
	private String text;

	public ConstantNumberExpr( String text )
	{
		this.text = text;
	}

	public String toJS( IBirtExpressionParser.BindingType bindingType )
	{
		// Written unchanged, so the text must already be a valid JavaScript number.
		return text;
	}

	public String toString( )
	{
		return text;
	}
}
