/*
 * Computes the values of a query's column bindings for the current row of an ILinkedDataResult and
 * writes them into a row map. The constructor flattens the manual group bindings and the automatic
 * bindings into BindingColumn collections once. getBindingValues is then called for each row: it
 * fills automatic bindings first, then manual ones, and leaves any name already in the row
 * untouched. A manual binding reads a matching result column when there is one and otherwise
 * evaluates its expression against the result. Automatic bindings are evaluated as raw script
 * expressions in the held scope and context.
 */
package com.obvivio.birt.data.linkeddatamodel.service.tabular;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.script.JavascriptEvalUtil;
import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.data.engine.api.IBaseExpression;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.expression.ExprEvaluateUtil;
import org.eclipse.birt.data.engine.impl.BindingColumn;
import org.eclipse.birt.data.engine.impl.GroupBindingColumn;
import org.mozilla.javascript.Scriptable;

public class LinkedDataBindingEvaluator
{

	private Scriptable scope;
	private ScriptContext ctx;
	private ILinkedDataResult rs;
	
	/** Hash map from binding name to binding column */ 
	private Map<String, BindingColumn> allManualBindingExprs;
	private List<BindingColumn> allAutoBindingExprs;
	
	public LinkedDataBindingEvaluator( ILinkedDataResult result, Scriptable scope, ScriptContext cx, List<?> manualBindingExpr, Map<?,?> autoBindingExpr) throws DataException
	{
		this.scope = scope;
		this.ctx = cx;
		this.rs = result;
		this.initBindingColumns( manualBindingExpr, autoBindingExpr );
	}
	
	private void initBindingColumns( List<?> manualBindingExprs, Map<?,?> autoBindingExprs ) throws DataException
	{
		int size = manualBindingExprs.size( );
		// Every manual entry must be a GroupBindingColumn with a unique group level from 0 to
		// size-1, because the level is the array index; for levels 2, 0, 1 the array ends as
		// [level 0, level 1, level 2], and a gap leaves a null slot that fails in the next loop.
		GroupBindingColumn[] groupBindingColumns = new GroupBindingColumn[size];
		Iterator itr = manualBindingExprs.iterator( );
		
		while ( itr.hasNext( ) )
		{
			GroupBindingColumn temp = (GroupBindingColumn) itr.next( );
			groupBindingColumns[temp.getGroupLevel( )] = temp;
		}
		
		allManualBindingExprs = new HashMap<String, BindingColumn>( );
		for ( int i = 0; i < size; i++ )
		{
			itr = groupBindingColumns[i].getColumnNames( ).iterator( );
			while ( itr.hasNext( ) )
			{
				String exprName = (String)itr.next( );
				IBaseExpression baseExpr = groupBindingColumns[i].getExpression( exprName );
				
				// A name that repeats across levels is overwritten in level order, so the deepest
				// level's binding wins; a binding counts as an aggregation when it has an
				// aggregate function.
				allManualBindingExprs.put( exprName, new BindingColumn( exprName,
						baseExpr,
						groupBindingColumns[i].getBinding(exprName).getAggrFunction() != null,
						groupBindingColumns[i].getBinding(exprName).getDataType() ) );
			}
		}
		
		allAutoBindingExprs = new ArrayList<BindingColumn>( );
		itr = autoBindingExprs.entrySet( ).iterator( );
		while( itr.hasNext( ) )
		{
			Map.Entry<String, IBaseExpression> entry = (Map.Entry<String, IBaseExpression>) itr.next( );
			// Automatic bindings are never aggregations and take their data type from the
			// expression itself.
			allAutoBindingExprs.add( new BindingColumn( entry.getKey( ), entry.getValue( ), false, entry.getValue().getDataType() ) );
		}
	}
	
	public void getBindingValues( Map<String, Object> resultRow, boolean includeAggregation ) throws DataException
	{
		Iterator<BindingColumn> itr = this.allAutoBindingExprs.iterator( );
		while(itr.hasNext( ))
		{
			BindingColumn bindingColumn = itr.next( );

			// Names already in the row, whether the caller put them there or an earlier step of
			// this call did, are not evaluated again.
			if ( resultRow.containsKey( bindingColumn.columnName ) )
				continue;
			
			Object exprValue = this.evaluateValue( bindingColumn, 2 );
			if(resultRow.get( bindingColumn.columnName ) == null)
			{
				resultRow.put( bindingColumn.columnName, exprValue );
			}		
		}
		
		// Manual bindings run after the automatic ones, so an automatic binding with the same name
		// takes precedence; values() of a HashMap gives manual bindings in no fixed order.
		itr = this.allManualBindingExprs.values( ).iterator( );
		while ( itr.hasNext( ) )
		{
			BindingColumn bindingColumn = itr.next( );

			if ( resultRow.containsKey( bindingColumn.columnName )
					|| ( bindingColumn.isAggregation && !includeAggregation ) )
				continue;
			
			Object exprValue = this.evaluateValue( bindingColumn, 1 );
			
			resultRow.put( bindingColumn.columnName, exprValue );
		}
	}
	/**
	 * exprType 1 selects manual-binding evaluation and any other value selects raw script
	 * evaluation; a non-null result is first turned from its script form into a Java value and
	 * then coerced to the binding's declared data type.
	 */
	private Object evaluateValue(BindingColumn bindingColumn, int exprType) throws DataException
	{
		Object exprValue = null;
		try
		{
			if ( exprType == 1 )
			{
				if ( rs.hasColumn( bindingColumn.columnName ) )
				{
					exprValue = rs.getColumnValue( bindingColumn.columnName );
				}
				else
					exprValue = LinkedDataExprEvaluator.evaluateExpression( bindingColumn.baseExpr, rs, scope, ctx );
			}
			else
			{
				exprValue = ExprEvaluateUtil.evaluateRawExpression( bindingColumn.baseExpr,
							scope,
							ctx );
			}
		
			// an Exception value is passed through unconverted
			if ( exprValue != null && !(exprValue instanceof Exception))
			{
				exprValue = JavascriptEvalUtil.convertJavascriptValue( exprValue );
				exprValue = DataTypeUtil.convert( exprValue, bindingColumn.type );
			}
			
			return exprValue;
		}
		catch ( BirtException e )
		{
			// Evaluation and conversion failures reach the caller as DataException.
			throw DataException.wrap( e );
		}
	}
}
