/*
 * Converts a parsed BIRT expression tree into an ODA value expression that a data provider can
 * evaluate. createValueExpression dispatches on the node type and recurses through operators,
 * function arguments and parentheses. Column references resolve through the data set column map,
 * or through the binding map for regular bindings in row mode. Parameters and embedded script are
 * evaluated at once into constants. A null result means some node could not be translated, and
 * every composite node passes that null up instead of building a partial expression.
 */
package org.eclipse.birt.data.engine.impl;

import com.obvivio.birt.data.util.ColumnOrExpressionVariable;
import com.obvivio.common.breparser.api.IBirtExpressionParser;
import com.obvivio.common.breparser.engine.expr.ConstantNumberExpr;
import com.obvivio.common.breparser.engine.expr.ConstantStringExpr;
import com.obvivio.common.breparser.engine.expr.DataSetRowBindingExpr;
import com.obvivio.common.breparser.engine.expr.EmbeddedJavaScriptExpr;
import com.obvivio.common.breparser.engine.expr.FunctionExpr;
import com.obvivio.common.breparser.engine.expr.IBreExpression;
import com.obvivio.common.breparser.engine.expr.OperatorExpr;
import com.obvivio.common.breparser.engine.expr.ParamExpr;
import com.obvivio.common.breparser.engine.expr.ParenthesisExpr;
import com.obvivio.common.breparser.engine.expr.RegularBindingExpr;
import com.obvivio.common.breparser.impl.BirtExpressionParseException;
import com.obvivio.oda.consumer.helper.spec.manifest.MatchingScalarFunctionPair;
import com.obvivio.oda.consumer.helper.spec.manifest.ScalarFunctionMappingExplorer;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.olap.data.util.DataType;
import org.eclipse.birt.data.engine.script.ScriptEvalUtil;
import org.eclipse.datatools.connectivity.oda.OdaException;
import org.eclipse.datatools.connectivity.oda.spec.ExpressionArguments;
import org.eclipse.datatools.connectivity.oda.spec.ValueExpression;
import org.eclipse.datatools.connectivity.oda.spec.result.ColumnIdentifier;
import org.eclipse.datatools.connectivity.oda.spec.util.ExpressionFactory;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.ColumnValueExpression;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.CombinedValueExpression;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.CombinedValueExpressionOperator;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.CustomFunction;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.NestedValueExpression;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.SimpleValueExpression;

public class ExpressionCreator {
	/**
	 * Create value expression of the Eclipse Data Consumer framework.
	 * 
	 * @return the value expression, or null if the expression type is not supported
	 */
	public static ValueExpression createValueExpression(
			String dataSourceID, IBreExpression breExpression, Map<String,ColumnOrExpressionVariable> dataSetColumnsMap,
			Map<String,ColumnOrExpressionVariable> bindingColumnsMap, String contributorExtensionID, ScriptContext context, boolean isRowMode ) throws IllegalArgumentException, OdaException, BirtExpressionParseException, DataException
	{
		ValueExpression valueExpression = null;
		if ( breExpression instanceof OperatorExpr )
		{
			valueExpression = createMathVariable( dataSourceID, (OperatorExpr) breExpression, dataSetColumnsMap, bindingColumnsMap, contributorExtensionID, context, isRowMode );

		}
		else if ( breExpression instanceof ConstantNumberExpr )
		{
			try
			{
				// Numeric literals become an Integer when the text parses as int, otherwise a
				// Double; for example "42" gives 42, while "4.5" or a value beyond int range falls
				// through to Double.valueOf.
				valueExpression = new SimpleValueExpression( Integer.parseInt( breExpression.toString( ) ) );
			}
			catch ( Exception ex )
			{
				valueExpression = new SimpleValueExpression( Double.valueOf( breExpression.toString( ) ) );
			}
		}
		else if ( breExpression instanceof ConstantStringExpr )
		{
			Object value = ((ConstantStringExpr)breExpression).getConstant( );
			valueExpression = new SimpleValueExpression( value );
		}
		else if ( breExpression instanceof RegularBindingExpr )
		{
			// In row mode a regular binding name is looked up among the binding columns, otherwise
			// among the data set columns. valueExpression is still null here, so a name missing
			// from the chosen map yields null and the expression counts as unsupported.
			if( isRowMode )
				valueExpression = extractBindingExpr( bindingColumnsMap, valueExpression, ( (RegularBindingExpr) breExpression ).getBindingName( ) );
			else
				valueExpression = extractBindingExpr( dataSetColumnsMap, valueExpression, ( (RegularBindingExpr) breExpression ).getBindingName( ) );
		}
		else if ( breExpression instanceof DataSetRowBindingExpr )
		{
			// Data set row references always use the data set column map, whatever the mode.
			valueExpression = extractBindingExpr( dataSetColumnsMap, valueExpression, ( (DataSetRowBindingExpr) breExpression ).getDataSetColumnName( ) );
		}
		else if ( breExpression instanceof FunctionExpr )
		{
			valueExpression = createFunctionExpression( dataSourceID,
					(FunctionExpr) breExpression, dataSetColumnsMap, bindingColumnsMap,
					contributorExtensionID, context, isRowMode );
		}
		else if (breExpression instanceof ParenthesisExpr)
		{
			valueExpression = createNestedExpression( dataSourceID,
					(ParenthesisExpr) breExpression, dataSetColumnsMap,
					bindingColumnsMap, contributorExtensionID,
					context, isRowMode );
		}
		else if ( breExpression instanceof ParamExpr || breExpression instanceof EmbeddedJavaScriptExpr )
		{
			// Parameter and embedded script expressions are evaluated as JavaScript
			String js = breExpression.toJS( IBirtExpressionParser.BindingType.TABLE );
			ScriptExpression script = new ScriptExpression(js);
			
			// The generated JavaScript is evaluated once, in the given script context, and only
			// its resulting value reaches the provider, wrapped as a constant.
			Object v = ScriptEvalUtil.evalExpr( script,  context, org.eclipse.birt.core.script.ScriptExpression.defaultID, 0 );
			valueExpression = new SimpleValueExpression( v );
		}
		else
		{
			// unsupported expression type
			return null;
		}
		return valueExpression;
	}
	
	/**
	 * Counts the map values whose qualified column name equals the given name and returns true
	 * only for two or more; for example, two bindings pointing at the same qualified column give a
	 * count of 2. Entries with a null qualified name never match, because equals is called on the
	 * given name.
	 */
	private static boolean existsInMultipleColumns(
			Map<String, ColumnOrExpressionVariable> map, String referenceColumnName )
	{
		boolean find = false;
		Iterator iter = map.values( ).iterator( );
		int i = 0;
		while ( iter.hasNext( ) )
		{
			ColumnOrExpressionVariable variable = (ColumnOrExpressionVariable)iter.next( );
			if ( referenceColumnName.equals( variable.getColumnQualifiedName( ) ))
				i++;
		}
		if ( i > 1 )
			find = true;
		return find;
	}
	
	
	/**
	 * @param columnNameMap map to search for the columns
	 * @param columnName name of the column to be searched for
	 * @return the BIRT value expression of column 'ColumnName' as specified by given 'columnNameMap'
	 */
	private static ValueExpression extractBindingExpr(
			Map<String, ColumnOrExpressionVariable> columnNameMap, ValueExpression valueExpression,
			String columnName )
	{
		ValueExpression result = valueExpression;
		boolean dup = false;
		if ( columnNameMap.containsKey( columnName ) )
		{
			ColumnOrExpressionVariable columnDefn = columnNameMap.get( columnName );
			String name = columnDefn.getColumnQualifiedName( );
			// The duplicate check runs only when the definition has a qualified name.
			dup = name != null && existsInMultipleColumns( columnNameMap, name );
			if ( columnDefn.isColumnIdentifier( ) )
			{
				// When the qualified name is shared by several entries and the position is
				// positive, the identifier also carries the position to distinguish the same-named
				// columns; for example, position 3 gives ColumnIdentifier(3, name). Otherwise the
				// name alone is used, and a null name leaves the result unset.
				if ( columnDefn.getPosition( ) > 0 && dup )
					result = new ColumnValueExpression( new ColumnIdentifier( columnDefn.getPosition( ), name ) );
				else if ( name != null )	
					result = new ColumnValueExpression( new ColumnIdentifier( name ) );
			}
			else if ( columnDefn.getExpressionVariable( ) != null )
				result= columnDefn.getExpressionVariable( ).getValueExpression( );
			
			// result stays null when neither branch above could set it.
			if ( result != null )
				result.setOdaDataType( DataTypeUtil.toOdaDataType( DataType.getClass( columnDefn.getDataType( ) ) ) );
		}
		return result;
	}

	/**
	 * Create a 'math' expression of the Eclipse Data Consumer framework for
	 * the case where the BIRT OperatorExpr is resolvable into only 2 operands
	 * and is either a divide, subtract, multiply, add or concatenate operator expression.
	 * 
	 * @return a Math ValueExpression representing the given BIRT operator expression,
	 *         or null if the operator is not supported
	 */
	@SuppressWarnings("unchecked")
	private static ValueExpression createMathVariable(
        String dataSourceID, OperatorExpr operatorExpr, Map dataSetColumnsMap,
		Map bindingColumnMap, String contributorExtensionID, ScriptContext context, boolean isRowMode ) throws IllegalArgumentException, OdaException, BirtExpressionParseException, DataException
	{

		CombinedValueExpressionOperator customMathOp = null;
		// Arithmetic operators produce a double result; only concatenation switches the type to
		// string.
		int dataType = DataType.DOUBLE_TYPE;
			
		// The operator symbol is mapped to a combined operator by name within the contributor's
		// extension. A symbol not listed here leaves customMathOp null, which makes the expression
		// unsupported.
		if ( operatorExpr.getOperator( ).equals( String.valueOf( '+' ) ) )
			customMathOp = ExpressionFactory.getCombinedOperator( contributorExtensionID,
					"Add" );
		else if ( operatorExpr.getOperator( ).equals( String.valueOf( '-' ) ) )
			customMathOp = ExpressionFactory.getCombinedOperator( contributorExtensionID,
					"Subtract" );
		else if ( operatorExpr.getOperator( ).equals( String.valueOf( '*' ) ) )
			customMathOp = ExpressionFactory.getCombinedOperator( contributorExtensionID,
					"Multiply" );
		else if ( operatorExpr.getOperator( ).equals( String.valueOf( '/' ) ) )
			customMathOp = ExpressionFactory.getCombinedOperator( contributorExtensionID,
					"Divide" );
		else if ( operatorExpr.getOperator( ).equals( String.valueOf( '&' ) ) )
		{
			customMathOp = ExpressionFactory.getCombinedOperator( contributorExtensionID,
					"Concatenate" );
			dataType = DataType.STRING_TYPE;
		}
		
		if ( customMathOp == null )
			return null;        

		// Get the operands of the operator expression
		IBreExpression[] child = operatorExpr.getOperands( );
		// Only the first two operands are used. Each is translated with the same maps and mode, so
		// nested operators build a tree of combined expressions.
		ValueExpression leftExpr = createValueExpression( dataSourceID, child[0], dataSetColumnsMap,
				bindingColumnMap, contributorExtensionID, context, isRowMode );
		ValueExpression rightExpr = createValueExpression( dataSourceID, child[1], dataSetColumnsMap,
				bindingColumnMap, contributorExtensionID, context, isRowMode );
		
		// an unsupported operand makes the whole expression unsupported
		if ( leftExpr == null || rightExpr == null )
			return null;
		
		// numeric constants are passed as doubles so that both operands share the data type
		if (dataType == DataType.DOUBLE_TYPE)
		{
			// The literals are rebuilt even though the recursive call already translated them,
			// because that call may have produced an Integer; for example, "2" becomes 2.0 here.
			if (child[0] instanceof ConstantNumberExpr )
				leftExpr = new SimpleValueExpression( Double.valueOf( child[0].toString( ) ) );
			if (child[1] instanceof ConstantNumberExpr )
				rightExpr = new SimpleValueExpression( Double.valueOf( child[1].toString( ) ) );
			// Both operands are tagged with the double ODA type. For concatenation the operands
			// keep whatever type their own translation set.
			int odaDataType = DataTypeUtil.toOdaDataType( DataType.getClass( dataType ) );
			leftExpr.setOdaDataType( odaDataType );
			rightExpr.setOdaDataType( odaDataType );
		}
		
		CombinedValueExpression complexExpr = new CombinedValueExpression( leftExpr, customMathOp, rightExpr );
		// The combined expression carries the result type: double for arithmetic, string for
		// concatenation.
		complexExpr.setOdaDataType( DataTypeUtil.toOdaDataType( DataType.getClass( dataType ) ));

		return complexExpr;
	}
	
	/**
	 * create function expression of the ODA framework.
	 */
	@SuppressWarnings("unchecked")
	private static ValueExpression createFunctionExpression(
			String dataSourceID, FunctionExpr functionExpr, Map dataSetColumnsMap,
			Map bindingColumnMap, String contributorExtensionID, ScriptContext context, boolean isRowMode ) throws IllegalArgumentException, OdaException, BirtExpressionParseException, DataException
	{
		// Mappings are fetched for the consumer id and the contributor extension. The BIRT
		// function name is matched case-insensitively against each consumer expression id, and the
		// first match wins. With no match, func stays null and the function counts as unsupported.
		MatchingScalarFunctionPair[] pairs = ScalarFunctionMappingExplorer.getInstance( )
				.getFunctionExpressionMappings( "com.obvivio.birt", contributorExtensionID );
		CustomFunction func = null;
		for ( MatchingScalarFunctionPair function : pairs )
		{
			if ( function.getConsumerExpressionId( ).equalsIgnoreCase( functionExpr.getFuncName( ) ) )
			{
				func = ExpressionFactory.createCustomFunction( function.getProviderExtensionId( ),
						function.getProviderExpressionId( ) );
				// add arguments
				ExpressionArguments arguments = new ExpressionArguments( );
				for ( int i = 0; i < functionExpr.getParams( ).length; i++ )
				{
					// Each parameter is translated with the same maps and mode as the function
					// itself.
					ValueExpression expr = createValueExpression( dataSourceID, functionExpr.getParams( )[i],
							dataSetColumnsMap,
							bindingColumnMap,
							contributorExtensionID,
							context,
							isRowMode );
					if ( expr == null )
						// an unsupported argument makes the function unsupported
						return null;
					if ( expr instanceof SimpleValueExpression )
					{
						SimpleValueExpression sve = (SimpleValueExpression) expr;
						Object value = sve.getValue( );
						// A constant holding an array is spread into one argument per element, and
						// an empty array becomes a single null argument; for example, a
						// three-element array adds 3 arguments and an empty one adds 1.
						if ( value != null && value.getClass( ).isArray( ) )
						{
							int count = Array.getLength( value );
							if ( count == 0 )
							{
								arguments.addValue( new SimpleValueExpression( null ) );
							}
							else
							{
								for ( int j = 0; j < count; j++ )
								{
									arguments.addValue( new SimpleValueExpression( Array.get( value,
											j ) ) );
								}
							}
						}
						else
						{
							arguments.addValue( expr );
						}
					}
					else
					{
						arguments.addValue( expr );
					}
				}
				func.setArguments( arguments );
				break;
			}
		}			
		return func;
	}
	
	/**
	 * Wraps the translated inner expression of a parenthesis node in a NestedValueExpression, so
	 * the grouping carries over into the ODA expression.
	 */
	private static ValueExpression createNestedExpression(
			String dataSourceID, ParenthesisExpr breExpression,
			Map<String, ColumnOrExpressionVariable> dataSetColumnsMap,
			Map<String, ColumnOrExpressionVariable> bindingColumnMap,
			String contributorExtensionID, ScriptContext context, boolean isRowMode  ) throws IllegalArgumentException, OdaException, BirtExpressionParseException, DataException
	{
		// An unsupported inner expression makes the nested one unsupported.
		ValueExpression valueExpression = createValueExpression( dataSourceID, breExpression.getQuoted( ),
				dataSetColumnsMap, bindingColumnMap, contributorExtensionID, context, isRowMode );
				
		return valueExpression == null ? null : new NestedValueExpression( valueExpression );
	}	
}
