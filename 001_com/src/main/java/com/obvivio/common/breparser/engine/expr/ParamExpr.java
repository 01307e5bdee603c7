/*
 * Names a report parameter and writes it as a read of its value: a parameter p gives
 * params["p"].value.
 */
package com.obvivio.common.breparser.engine.expr;

import com.obvivio.common.breparser.api.IBirtExpressionParser;

/**
 * The value of a report parameter.
 */
public class ParamExpr implements IBreExpression
{
	private String paramName;

	public ParamExpr( String paramName )
	{
		this.paramName = paramName;
	}

	public String toJS( IBirtExpressionParser.BindingType bindingType )
	{
		return "params[" + ConstantStringExpr.quote( paramName ) + "].value"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
