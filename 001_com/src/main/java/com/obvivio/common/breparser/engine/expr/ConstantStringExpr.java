/*
 * Holds a string literal of a parsed expression and writes it back as a double-quoted JavaScript
 * literal; the binding and parameter nodes also use quote for their names.
 */
package com.obvivio.common.breparser.engine.expr;

import com.obvivio.common.breparser.api.IBirtExpressionParser;

/**
 * A string literal.
 */
public class ConstantStringExpr implements IBreExpression
{
	private String constant;

	public ConstantStringExpr( String constant )
	{
		this.constant = constant;
	}

	public Object getConstant( )
	{
		return constant;
	}

	public String toJS( IBirtExpressionParser.BindingType bindingType )
	{
		return quote( constant );
	}

	/**
	 * A JavaScript string literal of the text.
	 */
	static String quote( String text )
	{
		StringBuilder js = new StringBuilder( "\"" );
		for ( char c : text.toCharArray( ) )
		{
			// Only quote, backslash, newline and carriage return are escaped: the text a"b becomes
			// "a\"b", and a tab is copied unchanged.
			if ( c == '"' || c == '\\' )
				js.append( '\\' ).append( c );
			else if ( c == '\n' )
				js.append( "\\n" );
			else if ( c == '\r' )
				js.append( "\\r" );
			else
				js.append( c );
		}
		return js.append( '"' ).toString( );
	}
}
