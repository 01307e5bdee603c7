package com.obvivio.birt.data.linkeddatamodel.service.cube.query;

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
 * A cube binding computed by a script expression from the bindings it reads as data["name"]: the
 * member of a level binding or the value of an aggregation or another formula, at the current
 * cell. Each binding is read from the referred column at the same index.
 */
class CubeFormula extends BaseFormula
{
	private String script;
	private List<String> bindings;
	private Scriptable scope;

	CubeFormula( String name, int dataType, String script, List<String> bindings,
			List<IColumnMeta> referredColumn, Scriptable scope )
	{
		super( name, dataType, referredColumn, new ArrayList<Object>( ) );
		this.script = script;
		this.bindings = bindings;
		this.scope = scope;
	}

	public Object evaluate( ) throws LinkedDataModelException
	{
		Context cx = Context.enter( );
		try
		{
			Scriptable cellScope = cx.newObject( scope );
			cellScope.setParentScope( scope );
			Scriptable data = new NativeObject( );
			for ( int i = 0; i < bindings.size( ); i++ )
				data.put( bindings.get( i ),
						data,
						JavascriptEvalUtil.convertToJavascriptValue( getValueGetter( referredColumn.get( i ) ).get( ),
								scope ) );
			cellScope.put( "data", cellScope, data );
			return JavascriptEvalUtil.convertJavascriptValue( JavascriptEvalUtil.evaluateScript( cx, cellScope, script,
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
}
