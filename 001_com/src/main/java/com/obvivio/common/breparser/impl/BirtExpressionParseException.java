package com.obvivio.common.breparser.impl;

/**
 * A BIRT expression that cannot be read or given back as JavaScript.
 */
public class BirtExpressionParseException extends Exception
{
	/**
	 * Fixed serial version. Change it only if the serialized form changes.
	 */
	private static final long serialVersionUID = 1L;

	public BirtExpressionParseException( String message )
	{
		super( message );
	}
}
