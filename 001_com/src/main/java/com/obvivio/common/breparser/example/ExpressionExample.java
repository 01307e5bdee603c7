/*
 * Runs hand-built expression trees through the data engine's ExpressionCreator to see which of
 * them become ODA value expressions for a driver. It starts the BIRT platform and describes one
 * data set column and one binding as source columns. For each tree it then prints the tree's
 * JavaScript next to the value expression and its ODA data type, or null when none is made.
 */
package com.obvivio.common.breparser.example;

import com.obvivio.birt.data.util.ColumnOrExpressionVariable;
import com.obvivio.common.breparser.api.IBirtExpressionParser;
import com.obvivio.common.breparser.engine.expr.ConstantNumberExpr;
import com.obvivio.common.breparser.engine.expr.ConstantStringExpr;
import com.obvivio.common.breparser.engine.expr.DataSetRowBindingExpr;
import com.obvivio.common.breparser.engine.expr.EmbeddedJavaScriptExpr;
import com.obvivio.common.breparser.engine.expr.FunctionExpr;
import com.obvivio.common.breparser.engine.expr.IBreExpression;
import com.obvivio.common.breparser.engine.expr.RegularBindingExpr;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.core.framework.PlatformConfig;
import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.data.engine.impl.ExpressionCreator;
import org.eclipse.datatools.connectivity.oda.spec.ValueExpression;

/**
 * Turns parsed BIRT expressions into the ODA value expressions a data set of the given ODA
 * driver (argument; default the flat file driver) would take over, and prints each, or null.
 */
public class ExpressionExample
{
	public static void main( String[] args ) throws Exception
	{
		String driver = args.length > 0 ? args[0] : "org.eclipse.datatools.connectivity.oda.flatfile";
		// The platform is started before the first conversion and shut down after the last one is
		// printed.
		Platform.startup( new PlatformConfig( ) );
		Map<String, ColumnOrExpressionVariable> dataSetColumns = new HashMap<String, ColumnOrExpressionVariable>( );
		// AMOUNT is keyed by its data set column name at position 2, while the binding country
		// maps to the source column COUNTRY at position 1.
		dataSetColumns.put( "AMOUNT", new ColumnOrExpressionVariable( "AMOUNT", 2, DataType.DOUBLE_TYPE ) );
		Map<String, ColumnOrExpressionVariable> bindings = new HashMap<String, ColumnOrExpressionVariable>( );
		bindings.put( "country", new ColumnOrExpressionVariable( "COUNTRY", 1, DataType.STRING_TYPE ) );

		// Five single-node trees and one function call over the country binding.
		IBreExpression[] expressions = {
				new DataSetRowBindingExpr( "AMOUNT" ), new RegularBindingExpr( "country" ),
				new ConstantNumberExpr( "3" ), new ConstantStringExpr( "DE" ),
				new EmbeddedJavaScriptExpr( "new Date(0).getUTCFullYear()" ),
				new FunctionExpr( "UPPER", new RegularBindingExpr( "country" ) ) };
		for ( IBreExpression expr : expressions )
		{
			ValueExpression value = ExpressionCreator.createValueExpression( "Files", expr,
					dataSetColumns, bindings, driver, new ScriptContext( ), true );
			// With the TABLE binding type, country prints as row["country"] and the call as
			// UPPER(row["country"]).
			System.out.println( expr.toJS( IBirtExpressionParser.BindingType.TABLE ) + "  ->  "
					+ ( value == null ? "null" : value + " (ODA type " + value.getOdaDataType( ) + ")" ) );
		}
		Platform.shutdown( );
	}
}
