package com.obvivio.birt.data.linkeddatamodel.service.tabular;

import com.obvivio.birt.data.linkeddatamodel.service.tabular.script.JSLinkedDataSetRow;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.data.engine.api.IBaseExpression;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.expression.ExprEvaluateUtil;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

/**
 * Evaluates an expression on the current row of a linked data set result, where dataSetRow gives
 * the row's columns and row, which the scope defines (the iterator's JSLinkedResultSetRow), its
 * binding values.
 */
public class LinkedDataExprEvaluator
{
	public static Object evaluateExpression( IBaseExpression expr, ILinkedDataResult result,
			Scriptable scope, ScriptContext cx ) throws DataException
	{
		Scriptable rowScope = new NativeObject( );
		rowScope.setParentScope( scope );
		rowScope.setPrototype( scope );
		rowScope.put( "dataSetRow", rowScope, new JSLinkedDataSetRow( result ) );
		try
		{
			return ExprEvaluateUtil.evaluateRawExpression( expr, rowScope, cx );
		}
		catch ( BirtException e )
		{
			throw DataException.wrap( e );
		}
	}
}
