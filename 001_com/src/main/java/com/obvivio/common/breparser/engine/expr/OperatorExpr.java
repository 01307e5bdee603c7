package com.obvivio.common.breparser.engine.expr;

import com.obvivio.common.breparser.api.IBirtExpressionParser;
import com.obvivio.common.breparser.impl.BirtExpressionParseException;

/**
 * An operator between operands, such as + - * / or & (string concatenation).
 */
public class OperatorExpr implements IBreExpression
{
	private String operator;
	private IBreExpression[] operands;

	public OperatorExpr( String operator, IBreExpression... operands )
	{
		this.operator = operator;
		this.operands = operands;
	}

	public String getOperator( )
	{
		return operator;
	}

	public IBreExpression[] getOperands( )
	{
		return operands;
	}

	/**
	 * & concatenates, which JavaScript writes as + with a string between.
	 */
	public String toJS( IBirtExpressionParser.BindingType bindingType )
			throws BirtExpressionParseException
	{
		StringBuilder js = new StringBuilder( );
		// One operand comes out alone without the operator, and no operands give an empty string.
		for ( int i = 0; i < operands.length; i++ )
		{
			if ( i > 0 )
				js.append( "&".equals( operator ) ? " + \"\" + " : " " + operator + " " ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			js.append( operands[i].toJS( bindingType ) );
		}
		return js.toString( );
	}
}
