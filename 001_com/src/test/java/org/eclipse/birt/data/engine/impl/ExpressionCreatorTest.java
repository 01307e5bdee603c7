/*
 * Exercises ExpressionCreator.createValueExpression, which turns parsed BIRT expressions into ODA
 * value expressions for the flat file driver. It returns null for an expression it cannot convert.
 * Two static maps, set up once, feed every call. columns maps names to data set columns; bindings
 * maps row binding names to columns or to ready-made ODA expressions. The create helper fixes the
 * data source name, the driver id and a fresh ScriptContext, so each test varies only the
 * expression and the row mode flag. The final check shows the driver maps no scalar functions for
 * this consumer, which is why a function call yields null.
 */
package org.eclipse.birt.data.engine.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obvivio.birt.data.util.ColumnOrExpressionVariable;
import com.obvivio.common.breparser.api.IBirtExpressionParser;
import com.obvivio.common.breparser.engine.expr.ConstantNumberExpr;
import com.obvivio.common.breparser.engine.expr.ConstantStringExpr;
import com.obvivio.common.breparser.engine.expr.DataSetRowBindingExpr;
import com.obvivio.common.breparser.engine.expr.EmbeddedJavaScriptExpr;
import com.obvivio.common.breparser.engine.expr.FunctionExpr;
import com.obvivio.common.breparser.engine.expr.IBreExpression;
import com.obvivio.common.breparser.engine.expr.OperatorExpr;
import com.obvivio.common.breparser.engine.expr.ParenthesisExpr;
import com.obvivio.common.breparser.engine.expr.RegularBindingExpr;
import com.obvivio.oda.consumer.helper.spec.manifest.ScalarFunctionMappingExplorer;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.core.framework.PlatformConfig;
import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.datatools.connectivity.oda.spec.ExpressionVariable;
import org.eclipse.datatools.connectivity.oda.spec.ValueExpression;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.ColumnValueExpression;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.NestedValueExpression;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.SimpleValueExpression;
import org.junit.BeforeClass;
import org.junit.Test;

public class ExpressionCreatorTest
{
	/**
	 * Driver id passed to every create call and to the scalar function lookup at the end.
	 */
	private static final String FLATFILE = "org.eclipse.datatools.connectivity.oda.flatfile"; //$NON-NLS-1$

	/**
	 * Filled once in setUp and never changed, so the tests can share them in any order.
	 */
	private static Map<String, ColumnOrExpressionVariable> columns = new HashMap<String, ColumnOrExpressionVariable>( );
	private static Map<String, ColumnOrExpressionVariable> bindings = new HashMap<String, ColumnOrExpressionVariable>( );

	@BeforeClass
	public static void setUp( ) throws Exception
	{
		Platform.startup( new PlatformConfig( ) );
		// In column mode, AMOUNT resolves to the qualified column SALES.AMOUNT at position 2.
		columns.put( "AMOUNT", new ColumnOrExpressionVariable( "SALES.AMOUNT", 2, DataType.DOUBLE_TYPE ) );
		// AMOUNT and total are bound to the same column name at positions 5 and 2; the tests tell
		// them apart by column number.
		bindings.put( "AMOUNT", new ColumnOrExpressionVariable( "AMOUNT", 5, DataType.DOUBLE_TYPE ) );
		bindings.put( "total", new ColumnOrExpressionVariable( "AMOUNT", 2, DataType.DOUBLE_TYPE ) );
		// tax is bound to an expression rather than a column, and in row mode it resolves to the
		// constant 0.2.
		bindings.put( "tax", new ColumnOrExpressionVariable( new ExpressionVariable(
				new SimpleValueExpression( 0.2 ) ), DataType.DOUBLE_TYPE ) );
		// A binding with a null column name, used to show that a binding to no column gives null.
		bindings.put( "unnamed", new ColumnOrExpressionVariable( (String) null, 0, DataType.DOUBLE_TYPE ) );
	}

	private static ValueExpression create( IBreExpression expr, boolean rowMode ) throws Exception
	{
		return ExpressionCreator.createValueExpression( "src", expr, columns, bindings, FLATFILE,
				new ScriptContext( ), rowMode );
	}

	/**
	 * A data set column, a number and a binding become ODA value expressions.
	 */
	@Test
	public void createsValueExpressions( ) throws Exception
	{
		ColumnValueExpression column = (ColumnValueExpression) create( new DataSetRowBindingExpr( "AMOUNT" ), false );
		assertEquals( "SALES.AMOUNT", column.getColumnExpression( ) );
		// The double data type is reported to ODA as the JDBC type code java.sql.Types.DOUBLE.
		assertEquals( Integer.valueOf( java.sql.Types.DOUBLE ), column.getOdaDataType( ) );
		// The text 3 becomes an Integer value, while 2.5 below becomes a decimal; assertEquals
		// with an int only passes for an Integer.
		assertEquals( 3, ( (SimpleValueExpression) create( new ConstantNumberExpr( "3" ), true ) ).getValue( ) );
		assertEquals( 0.2, ( (SimpleValueExpression) create( new RegularBindingExpr( "tax" ), true ) ).getValue( ) );
	}

	@Test
	public void eachExpressionKind( ) throws Exception
	{
		assertEquals( 2.5, ( (SimpleValueExpression) create( new ConstantNumberExpr( "2.5" ), true ) ).getValue( ) );
		assertEquals( "DE", ( (SimpleValueExpression) create( new ConstantStringExpr( "DE" ), true ) ).getValue( ) );
		// a binding name is looked up among the bindings in row mode, among the columns otherwise
		assertNull( create( new RegularBindingExpr( "tax" ), false ) );
		assertEquals( "SALES.AMOUNT", ( (ColumnValueExpression) create( new RegularBindingExpr( "AMOUNT" ), false ) ).getColumnExpression( ) );
		// a column bound twice is told apart by its position
		assertEquals( Integer.valueOf( 5 ), ( (ColumnValueExpression) create( new RegularBindingExpr( "AMOUNT" ), true ) ).getColumnNumber( ) );
		assertEquals( Integer.valueOf( 2 ), ( (ColumnValueExpression) create( new RegularBindingExpr( "total" ), true ) ).getColumnNumber( ) );
		// Parentheses map to a nested expression that wraps the converted inner one.
		assertTrue( create( new ParenthesisExpr( new ConstantNumberExpr( "1" ) ), true ) instanceof NestedValueExpression );
		// embedded JavaScript is evaluated once, when the expression is created
		assertEquals( 3, ( (Number) ( (SimpleValueExpression) create( new EmbeddedJavaScriptExpr( "1 + 2" ), true ) ).getValue( ) ).intValue( ) );
		// toJS writes & as string concatenation: the binding becomes row["a"], an empty string is
		// placed between the operands, and the quote inside x" is escaped.
		assertEquals( "row[\"a\"] + \"\" + (\"x\\\"\")", new OperatorExpr( "&", new RegularBindingExpr( "a" ),
				new ParenthesisExpr( new ConstantStringExpr( "x\"" ) ) ).toJS( IBirtExpressionParser.BindingType.TABLE ) );
	}

	/**
	 * What the data set cannot take over gives null: an operator other than + - * / &, a function the
	 * driver does not map, an expression kind the creator does not know, a binding to no column and
	 * parentheses around any of these.
	 */
	@Test
	public void unsupportedGivesNull( ) throws Exception
	{
		// % is not among the supported operators, so the whole operator gives null.
		assertNull( create( new OperatorExpr( "%", new ConstantNumberExpr( "1" ), new ConstantNumberExpr( "2" ) ), true ) );
		assertNull( create( new FunctionExpr( "UPPER", new ConstantStringExpr( "a" ) ), true ) );
		assertNull( create( new RegularBindingExpr( "unnamed" ), true ) );
		// The inner function's null passes up through the parentheses.
		assertNull( create( new ParenthesisExpr( new FunctionExpr( "UPPER", new ConstantStringExpr( "a" ) ) ), true ) );
		// An expression type the creator has no case for gives null, even though its JavaScript is
		// a plain constant.
		assertNull( create( new IBreExpression( ) {

			public String toJS( IBirtExpressionParser.BindingType bindingType )
			{
				return "1";
			}
		}, true ) );
		// No mappings exist for the consumer com.obvivio.birt with this driver, which is why UPPER
		// above cannot be converted.
		assertEquals( 0, ScalarFunctionMappingExplorer.getInstance( )
				.getFunctionExpressionMappings( "com.obvivio.birt", FLATFILE ).length );
	}
}
