package com.obvivio.birt.data.util;

import org.eclipse.datatools.connectivity.oda.spec.ExpressionVariable;

/**
 * What a data set column or a binding stands for at the data source: either a column, by its
 * qualified name and (when known, from 1) its position, or an ODA expression variable. The data
 * type is a BIRT DataType code.
 */
public class ColumnOrExpressionVariable
{
	private String columnQualifiedName;
	private int position;
	private ExpressionVariable expressionVariable;
	private int dataType;

	/**
	 * A column; a position of 0 or less means it is not known.
	 */
	public ColumnOrExpressionVariable( String columnQualifiedName, int position, int dataType )
	{
		this.columnQualifiedName = columnQualifiedName;
		this.position = position;
		this.dataType = dataType;
	}

	/**
	 * Name and position stay null and 0, and a position of 0 reads as unknown.
	 */
	public ColumnOrExpressionVariable( ExpressionVariable expressionVariable, int dataType )
	{
		this.expressionVariable = expressionVariable;
		this.dataType = dataType;
	}

	public boolean isColumnIdentifier( )
	{
		// True whenever no expression variable is set, even for an object built by the variable
		// constructor with null.
		return expressionVariable == null;
	}

	public String getColumnQualifiedName( )
	{
		return columnQualifiedName;
	}

	public int getPosition( )
	{
		// 0 or less when unknown, as it always is for an expression variable.
		return position;
	}

	public ExpressionVariable getExpressionVariable( )
	{
		return expressionVariable;
	}

	public int getDataType( )
	{
		return dataType;
	}
}
