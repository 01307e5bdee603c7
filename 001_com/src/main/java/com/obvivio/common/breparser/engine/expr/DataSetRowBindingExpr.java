package com.obvivio.common.breparser.engine.expr;

import com.obvivio.common.breparser.api.IBirtExpressionParser;

/**
 * A reference to a column of the data set row.
 */
public class DataSetRowBindingExpr implements IBreExpression
{
	private String dataSetColumnName;

	public DataSetRowBindingExpr( String dataSetColumnName )
	{
		this.dataSetColumnName = dataSetColumnName;
	}

	public String getDataSetColumnName( )
	{
		return dataSetColumnName;
	}

	public String toJS( IBirtExpressionParser.BindingType bindingType )
	{
		// The name is quoted, so quotes and backslashes in it survive. AMOUNT gives
		// dataSetRow["AMOUNT"], and the binding type plays no part.
		return "dataSetRow[" + ConstantStringExpr.quote( dataSetColumnName ) + "]"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
