package com.obvivio.birt.data.linkeddatamodel.service.tabular;

import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.service.DataSetRow;
import com.obvivio.birt.data.linkeddatamodel.service.DataSetRowExprUtil;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.script.JSLinkedDataSetRow;
import com.obvivio.birt.data.linkeddatamodel.service.util.LinkedDataSetColumnUtil;

import java.util.HashMap;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.data.engine.api.IBaseExpression;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.expression.ExprEvaluateUtil;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

/**
 * Evaluates an expression on the current row of a linked data set result, where dataSetRow gives
 * the row's columns (and dataSetRow["Date1"]["Month"] the date parts) and row, which the scope
 * defines (the iterator's JSLinkedResultSetRow), its binding values.
 */
public class LinkedDataExprEvaluator
{
	public static Object evaluateExpression( IBaseExpression expr, ILinkedDataResult result,
			Scriptable scope, ScriptContext cx ) throws DataException
	{
		// A fresh object backed by the scope, so dataSetRow is set for this call only, without
		// writing into the shared scope, while names such as row still resolve through it.
		Scriptable rowScope = new NativeObject( );
		rowScope.setParentScope( scope );
		rowScope.setPrototype( scope );
		// Only references with a decorator are registered, each under the name built from its
		// column and decorator name; undecorated ones need no entry.
		JSLinkedDataSetRow dataSetRow = new JSLinkedDataSetRow( result );
		// the date parts the expression reads, e.g. dataSetRow["Date1"]["Month"]
		for ( DataSetRow column : DataSetRowExprUtil.getReferencedDataSetRow( expr, new HashMap<String, IBinding>( ) ) )
			if ( column.getDecorator( ) != IColumnMeta.ColumnDecorator.NONE )
				dataSetRow.addDateColumn( LinkedDataSetColumnUtil.getDateColumnName( column.getColumnName( ),
						column.getDecorator( ).name( ) ) );
		rowScope.put( "dataSetRow", rowScope, dataSetRow );
		try
		{
			return ExprEvaluateUtil.evaluateRawExpression( expr, rowScope, cx );
		}
		catch ( BirtException e )
		{
			// Callers see only DataException.
			throw DataException.wrap( e );
		}
	}
}
