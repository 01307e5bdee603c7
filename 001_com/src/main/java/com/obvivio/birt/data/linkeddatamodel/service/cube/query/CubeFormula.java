package com.obvivio.birt.data.linkeddatamodel.service.cube.query;

import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.service.ScriptFormula;

import java.util.List;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.script.JavascriptEvalUtil;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

/**
 * A cube binding computed by a script expression from the bindings it reads as data["name"]: the
 * member of a level binding or the value of an aggregation or another formula, at the current
 * cell. Each binding is read from the referred column at the same index.
 */
class CubeFormula extends ScriptFormula
{
	CubeFormula( String name, int dataType, String script, List<String> bindings,
			List<IColumnMeta> referredColumn, Scriptable scope )
	{
		// rows is null, so the putVariables override below must never hand over to the base one,
		// which reads rows.
		super( name, dataType, script, null, bindings, referredColumn, scope );
	}

	/**
	 * Puts data into the scope the script runs in.
	 */
	protected void putVariables( Scriptable cellScope ) throws BirtException
	{
		// Binding i is read from referred column i; the script sees only data, with no dataSetRow
		// or row.
		Scriptable data = new NativeObject( );
		for ( int i = 0; i < bindings.size( ); i++ )
			data.put( bindings.get( i ),
					data,
					JavascriptEvalUtil.convertToJavascriptValue( getValueGetter( referredColumn.get( i ) ).get( ),
							scope ) );
		cellScope.put( "data", cellScope, data );
	}
}
