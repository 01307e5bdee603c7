package com.obvivio.common.breparser.engine.expr;

import com.obvivio.common.breparser.api.IBirtExpressionParser;

/**
 * A reference to a column binding of the report item.
 */
public class RegularBindingExpr implements IBreExpression
{
	private String bindingName;

	public RegularBindingExpr( String bindingName )
	{
		this.bindingName = bindingName;
	}

	public String getBindingName( )
	{
		return bindingName;
	}

	public String toJS( IBirtExpressionParser.BindingType bindingType )
	{
		// Read from the row object whatever the binding type. country gives row["country"].
		return "row[" + ConstantStringExpr.quote( bindingName ) + "]"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
