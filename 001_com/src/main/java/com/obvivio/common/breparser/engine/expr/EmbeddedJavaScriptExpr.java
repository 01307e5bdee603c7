package com.obvivio.common.breparser.engine.expr;

import com.obvivio.common.breparser.api.IBirtExpressionParser;

/**
 * JavaScript written as such inside a BIRT expression.
 */
public class EmbeddedJavaScriptExpr implements IBreExpression
{
	private String script;

	public EmbeddedJavaScriptExpr( String script )
	{
		this.script = script;
	}

	public String toJS( IBirtExpressionParser.BindingType bindingType )
	{
		// Returned verbatim without parentheses, so it binds with neighbouring operators exactly
		// as written.
		return script;
	}
}
