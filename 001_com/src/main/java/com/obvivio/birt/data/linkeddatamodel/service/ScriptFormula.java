package com.obvivio.birt.data.linkeddatamodel.service;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.BaseFormula;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.script.JavascriptEvalUtil;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

/**
 * A column computed by a script expression from the columns it reads as dataSetRow["name"] (or
 * dataSetRow["name"]["MONTH"] for a date part) and the bindings it reads as row["name"] (or
 * row._outer["name"], an OUTER column).
 */
public class ScriptFormula extends BaseFormula
{
	private String script;
	private List<DataSetRow> rows;
	protected List<String> bindings;
	protected Scriptable scope;

	/**
	 * @param rows
	 *            the dataSetRow references, each read from the referred column at the same index
	 * @param bindings
	 *            the row references, read from the referred columns that follow
	 */
	public ScriptFormula( String name, int dataType, String script, List<DataSetRow> rows,
			List<String> bindings, List<IColumnMeta> referredColumn, Scriptable scope )
	{
		super( name, dataType, referredColumn, new ArrayList<Object>( ) );
		this.script = script;
		this.rows = rows;
		this.bindings = bindings;
		this.scope = scope;
	}

	public Object evaluate( ) throws LinkedDataModelException
	{
		// Every enter is matched by the exit in finally, also when evaluation throws.
		Context cx = Context.enter( );
		try
		{
			// A fresh scope for each evaluation with the shared scope as its parent, so dataSetRow
			// and row set here never stay in the shared scope while its names stay visible.
			Scriptable rowScope = cx.newObject( scope );
			rowScope.setParentScope( scope );
			putVariables( rowScope );
			return JavascriptEvalUtil.convertJavascriptValue( JavascriptEvalUtil.evaluateScript( cx, rowScope, script,
					getName( ), 0 ) );
		}
		catch ( BirtException e )
		{
			throw LinkedDataModelException.wrap( e );
		}
		finally
		{
			Context.exit( );
		}
	}

	/**
	 * Puts the values the script reads into the scope it runs in: dataSetRow and row.
	 */
	protected void putVariables( Scriptable rowScope ) throws BirtException
	{
		Scriptable dataSetRow = new NativeObject( );
		for ( int i = 0; i < rows.size( ); i++ )
		{
			Object value = JavascriptEvalUtil.convertToJavascriptValue( getValueGetter( referredColumn.get( i ) ).get( ),
					scope );
			DataSetRow row = rows.get( i );
			// A plain column is put under its name; a decorated one goes under its decorator's
			// name in a nested object for that column.
			if ( row.getDecorator( ) == IColumnMeta.ColumnDecorator.NONE )
			{
				dataSetRow.put( row.getColumnName( ), dataSetRow, value );
				continue;
			}
			// The nested object is made once per column and shared by all of that column's date
			// parts.
			Object parts = dataSetRow.get( row.getColumnName( ), dataSetRow );
			if ( !( parts instanceof Scriptable ) )
			{
				// a date part is named in any case, e.g. "Month"
				parts = new NativeObject( ) {

					private static final long serialVersionUID = 1L;

					public Object get( String name, Scriptable start )
					{
						// The lookup is upper-cased because parts are put under upper-case
						// decorator names.
						return super.get( name.toUpperCase( ), start );
					}
				};
				dataSetRow.put( row.getColumnName( ), dataSetRow, parts );
			}
			( (Scriptable) parts ).put( row.getDecorator( ).name( ), (Scriptable) parts, value );
		}
		rowScope.put( "dataSetRow", rowScope, dataSetRow );
		Scriptable row = new NativeObject( );
		Scriptable outer = new NativeObject( );
		// _outer is always set, even when empty, so the script can read row._outer["x"] whenever
		// row is read.
		row.put( "_outer", row, outer );
		for ( int i = 0; i < bindings.size( ); i++ )
		{
			// Binding columns follow the rows.size() dataSetRow columns in referredColumn.
			IColumnMeta column = referredColumn.get( rows.size( ) + i );
			// An OUTER column is put under its own name in _outer; any other under its binding
			// name in row.
			Scriptable target = column.getDecorateType( ) == IColumnMeta.ColumnDecorator.OUTER ? outer : row;
			target.put( column.getDecorateType( ) == IColumnMeta.ColumnDecorator.OUTER ? column.getName( )
					: bindings.get( i ), target, JavascriptEvalUtil.convertToJavascriptValue( getValueGetter( column ).get( ),
					scope ) );
		}
		rowScope.put( "row", rowScope, row );
	}
}
