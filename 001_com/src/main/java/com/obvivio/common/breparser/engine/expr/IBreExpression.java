package com.obvivio.common.breparser.engine.expr;

import com.obvivio.common.breparser.api.IBirtExpressionParser;
import com.obvivio.common.breparser.impl.BirtExpressionParseException;

/**
 * A node of a parsed BIRT expression.
 */
public interface IBreExpression
{
	/**
	 * @return the expression as JavaScript that BIRT's script engine evaluates
	 */
	public String toJS( IBirtExpressionParser.BindingType bindingType )
			throws BirtExpressionParseException;
}
