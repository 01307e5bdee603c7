/*
 * Wraps one subexpression so its grouping survives when the tree is written back as JavaScript.
 */
package com.obvivio.common.breparser.engine.expr;

import com.obvivio.common.breparser.api.IBirtExpressionParser;
import com.obvivio.common.breparser.impl.BirtExpressionParseException;

/**
 * An expression in parentheses.
 */
public class ParenthesisExpr implements IBreExpression
{
	private IBreExpression quoted;

	public ParenthesisExpr( IBreExpression quoted )
	{
		this.quoted = quoted;
	}

	public IBreExpression getQuoted( )
	{
		return quoted;
	}

	public String toJS( IBirtExpressionParser.BindingType bindingType )
			throws BirtExpressionParseException
	{
		// An inner 1 + 2 gives (1 + 2); the binding type and any parse exception pass through from
		// the inner node.
		return "(" + quoted.toJS( bindingType ) + ")"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
