/*
 * Represents a call in a parsed expression and writes it as JavaScript, putting each parameter's
 * own JavaScript, in order, between parentheses after the name.
 */
package com.obvivio.common.breparser.engine.expr;

import com.obvivio.common.breparser.api.IBirtExpressionParser;
import com.obvivio.common.breparser.impl.BirtExpressionParseException;

/**
 * A call of a function with its parameters.
 */
public class FunctionExpr implements IBreExpression
{
	private String funcName;
	private IBreExpression[] params;

	public FunctionExpr( String funcName, IBreExpression... params )
	{
		this.funcName = funcName;
		this.params = params;
	}

	public String getFuncName( )
	{
		return funcName;
	}

	public IBreExpression[] getParams( )
	{
		return params;
	}

	public String toJS( IBirtExpressionParser.BindingType bindingType )
			throws BirtExpressionParseException
	{
		// The name is copied as it stands and is not mapped to another function.
		StringBuilder js = new StringBuilder( funcName ).append( '(' );
		for ( int i = 0; i < params.length; i++ )
		{
			// Separators go only between parameters, so UPPER over the country binding gives
			// UPPER(row["country"]), and no parameters give UPPER().
			if ( i > 0 )
				js.append( ", " ); //$NON-NLS-1$
			js.append( params[i].toJS( bindingType ) );
		}
		return js.append( ')' ).toString( );
	}
}
