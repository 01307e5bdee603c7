/*
 * Exposes the current row of a linked data result to BIRT scripts as a JavaScript object whose
 * properties are binding names. A read handles "_outer" and the row number first, then looks the
 * name up as a binding in the ExprManager. Aggregation bindings and bindings that are also result
 * columns are read from the result; other bindings are evaluated through LinkedDataExprEvaluator.
 * Each value is converted to the binding's data type and then to a JavaScript value. Evaluated
 * values are cached for the row index in rowId.
 */
package com.obvivio.birt.data.linkeddatamodel.service.tabular.script;

import com.obvivio.birt.data.linkeddatamodel.service.tabular.ILinkedDataResult;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.LinkedDataExprEvaluator;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.script.JavascriptEvalUtil;
import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.data.engine.api.IBaseExpression;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.i18n.DataResourceHandle;
import org.eclipse.birt.data.engine.impl.ExprManager;
import org.eclipse.birt.data.engine.impl.IExecutorHelper;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class JSLinkedResultSetRow extends ScriptableObject
{

	private static final long serialVersionUID = 1L;
	private final static Logger logger = Logger.getLogger( JSLinkedResultSetRow.class.getName( ) );
	private ILinkedDataResult rs;
	private ExprManager exprMgr;
	private IExecutorHelper executorHelper;
	private ScriptContext ctx;
	private int rowId;
	/**
	 * Binding name to evaluated value for the row in rowId, created lazily by getCachedRowValues.
	 */
	private HashMap<String, Object> cachedRowValue;

	public JSLinkedResultSetRow(ILinkedDataResult resultSet,
			ExprManager exprManager, IExecutorHelper helper, ScriptContext cx)
	{
		rs = resultSet;
		exprMgr = exprManager;
		executorHelper = helper;
		ctx = cx;
	}

	@Override
	public String getClassName( )
	{
		return "LinkedResultSetRow";
	}

	private HashMap<String, Object> getCachedRowValues( )
	{
		if ( cachedRowValue == null )
			cachedRowValue = new HashMap<String, Object>( );
		return cachedRowValue;
	}

	public Object get( String name, Scriptable scope )
	{
		Object value = null;

		// Gives the scriptable of the parent executor, so scripts can reach the enclosing query's
		// row; without a parent the read fails as a script runtime error.
		if ( "_outer".equalsIgnoreCase( name ) )
		{
			if ( executorHelper.getParent( ) != null )
				return executorHelper.getParent().getScriptable( );
			logger.logp( Level.SEVERE, JSLinkedResultSetRow.class.getName( ), "get", "Cannot evaluate expression <_outer>: Parent executor is NULL." );
			throw Context.reportRuntimeError( DataResourceHandle.getInstance( ).getMessage( "data.engine.NoOuterResultsExist" ) );
		}

		int rowIndex = rs.getRowIndex( );
		// Both names, compared case-insensitively, return the current row index; "0" is also what
		// row[0] becomes through get(int).
		if ( "__rownum".equalsIgnoreCase( name ) || "0".equalsIgnoreCase( name ) )
			return rowIndex;

			// Values of the current row are cached per binding name.
			if ( rowIndex == rowId && getCachedRowValues().containsKey( name ) )
				return getCachedRowValues().get( name );

			try
			{
				IBinding binding = exprMgr.getBinding( name );

				// If the binding does not exist, log the error and throw
				// runtime error in script.
				if ( binding == null )
				{
					logger.logp( Level.SEVERE,
							JSLinkedResultSetRow.class.getName( ),
							"get",
							"Binding <" + name + "> does not exist." );

					throw Context.reportRuntimeError( DataResourceHandle.getInstance( )
							.getMessage( "data.engine.InvalidBoundColumnName",
									new String[]{
										name
									} ) );
				}
				else
				{
					// Aggregation values are read from the result column of the same name and
					// bypass the cache.
					if ( binding.getAggrFunction( ) != null )
					{
						// is aggregation column
						return JavascriptEvalUtil.convertToJavascriptValue( DataTypeUtil.convert( rs.getColumnValue( name ), binding.getDataType( ) ), scope );
					}
					else
					{
						// A binding that is also a result column is read directly, skipping
						// expression evaluation and the cache.
						if ( rs.hasColumn( name ) )
							return JavascriptEvalUtil.convertToJavascriptValue( DataTypeUtil.convert( rs.getColumnValue( name ), binding.getDataType( ) ), scope );
						IBaseExpression dataExpr = exprMgr.getExpr( name );
						if ( dataExpr != null )
						{
							// Only this path assigns value, so only evaluated expressions reach
							// the cache below.
							value = JavascriptEvalUtil.convertToJavascriptValue( DataTypeUtil.convert( LinkedDataExprEvaluator.evaluateExpression( dataExpr, rs, scope, ctx ), binding.getDataType( )), scope );
						}
						else
						{
							logger.logp( Level.SEVERE,
									JSLinkedResultSetRow.class.getName( ),
									"get",
									"Expression of binding <" + name + "> is NULL." );
							throw Context.reportRuntimeError( DataResourceHandle.getInstance( )
									.getMessage( "data.engine.InvalidBoundColumnName",
											new String[]{
												name
											} ) );
						}
					}
				}
			}
			catch ( BirtException e )
			{
				// Any BirtException from reading, converting or evaluating becomes a script
				// runtime error with its localized message.
				logger.logp( Level.SEVERE,
						JSLinkedResultSetRow.class.getName( ),
						"get",
						"Cannot evaluate binding: " + name );
				throw Context.reportRuntimeError( e.getLocalizedMessage( ) );
			}
			// A new row index clears every cached value before the new one is stored, e.g. moving
			// from row 3 to row 4 drops row 3's entries.
			if ( rowId != rowIndex )
			{
				getCachedRowValues().clear( );
				rowId = rowIndex;
			}
			getCachedRowValues().put( name, value );
			return value;

	}

	/**
	 * Numeric reads such as row[2] are handled as the name "2".
	 */
	public Object get( int index, Scriptable scope )
	{
		return get( String.valueOf( index ), scope );
	}

	public boolean has( int index, Scriptable start )
	{
		return has( String.valueOf( index ), start );
	}

	public boolean has( String name, Scriptable start )
	{
		try
		{
			// A name counts as present only when the ExprManager holds an expression for it; a
			// lookup failure is logged and reported as absent.
			return exprMgr.getExpr( name ) != null;
		}
		catch ( DataException e )
		{
			logger.logp( Level.WARNING,
					JSLinkedResultSetRow.class.getName( ),
					"has",
					"Cannot find binding <" + name + ">." );
		}
		return false;
	}

}
