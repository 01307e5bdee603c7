package org.eclipse.birt.data.engine.impl;

import com.obvivio.birt.data.api.IDataContext;
import com.obvivio.birt.data.api.queryplan.model.AggrFunction;
import com.obvivio.birt.data.api.queryplan.model.AggrOn;
import com.obvivio.birt.data.api.queryplan.model.Binding;
import com.obvivio.birt.data.api.queryplan.model.ComputedColumn;
import com.obvivio.birt.data.api.queryplan.model.Expression;
import com.obvivio.birt.data.api.queryplan.model.Filter;
import com.obvivio.birt.data.api.queryplan.model.Operator;
import com.obvivio.birt.data.api.queryplan.model.Sort;

import java.util.Map;

import org.eclipse.birt.data.engine.api.IBaseDataSetDesign;
import org.eclipse.birt.data.engine.api.IBaseExpression;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.api.IComputedColumn;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.api.IFilterDefinition;
import org.eclipse.birt.data.engine.api.IQueryDefinition;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.api.ISortDefinition;
import org.eclipse.birt.data.engine.core.DataException;

/**
 * The hooks BIRT's data engine calls while it prepares and runs a query, joined to the query
 * plan: a visitor is made only when the application context holds an IDataContext. Also makes
 * the query plan model of filters, sorts, computed columns and bindings.
 */
public class QueryContextVisitorUtil
{
	public static IQueryContextVisitor createQueryContextVisitor(
			IQueryDefinition queryDefn, Map appContext ) throws DataException
	{
		// The key alone is not enough. A value that is not an IDataContext also gives no visitor.
		if ( appContext == null
				|| !( appContext.get( IDataContext.APP_KEY ) instanceof IDataContext ) )
			return null;
		return new QueryContextVisitor( (IDataContext) appContext.get( IDataContext.APP_KEY ),
				queryDefn );
	}

	public static Object getVisitorQuery( IQueryContextVisitor visitor )
	{
		// Null for null and for visitors of any other kind, which have no query to give.
		if ( visitor instanceof QueryContextVisitor )
			return ( (QueryContextVisitor) visitor ).getQuery( );
		return null;
	}

	public static void populateEffectiveQueryText( IQueryContextVisitor visitor,
			String effectiveQueryText ) throws DataException
	{
		// The populate methods accept a null visitor, which is what createQueryContextVisitor
		// gives without a data context.
		if ( visitor != null )
			visitor.visit( new QueryTextWrapper( effectiveQueryText ) );
	}

	public static void populateDataSet( IQueryContextVisitor visitor,
			IBaseDataSetDesign dataSetDesign, Map appContext ) throws DataException
	{
		if ( visitor != null && dataSetDesign != null )
			visitor.visit( new DataSetWrapper( dataSetDesign ) );
	}

	/**
	 * The original text is taken from the data set design by populateDataSet.
	 */
	public static void populateOriginalQueryText( IQueryContextVisitor visitor,
			String originalQueryText ) throws DataException
	{
	}

	/**
	 * A conditional expression gives Operand1 (the tested expression), the BIRT operator code
	 * and Operand2 (its first operand); any other expression is kept whole.
	 */
	public static Filter createOrdinaryFilterModel( IFilterDefinition filterDefn )
	{
		Filter filter = new Filter( );
		Operator operator = new Operator( );
		IBaseExpression expr = filterDefn.getExpression( );
		if ( expr instanceof IConditionalExpression )
		{
			IConditionalExpression condition = (IConditionalExpression) expr;
			filter.setOperand1( createExpressionModel( condition.getExpression( ) ) );
			// The operator code is stored as its decimal text, not as a name.
			operator.setBirtOperator( String.valueOf( condition.getOperator( ) ) );
			// Only the condition's first operand is carried over as Operand2.
			filter.setOperand2( createExpressionModel( condition.getOperand1( ) ) );
		}
		else
		{
			filter.setExpression( createExpressionModel( expr ) );
		}
		// The operator is set even for a plain expression, where it stays empty.
		filter.setOperator( operator );
		return filter;
	}

	public static Sort createOrdinarySortModel( ISortDefinition sortDefn )
	{
		Sort sort = new Sort( );
		// Any direction other than SORT_ASC counts as descending.
		sort.setAsc( sortDefn.getSortDirection( ) == ISortDefinition.SORT_ASC );
		if ( sortDefn.getExpression( ) != null )
		{
			sort.setExpression( createExpressionModel( sortDefn.getExpression( ) ) );
		}
		else
		{
			// A sort on a column name becomes an Expression holding the name, with no script type.
			Expression column = new Expression( );
			column.setValue( sortDefn.getColumn( ) );
			sort.setExpression( column );
		}
		return sort;
	}

	public static ComputedColumn createOrdinaryComputedColumnModel(
			IComputedColumn computedColumn )
	{
		ComputedColumn cc = new ComputedColumn( );
		cc.setName( computedColumn.getName( ) );
		cc.setExpression( createExpressionModel( computedColumn.getExpression( ) ) );
		return cc;
	}

	/**
	 * An aggregate binding also gets its function and the groups it aggregates on.
	 */
	public static Binding createOrdinaryBindingModel( IBinding bindingDefn )
			throws DataException
	{
		Binding binding = new Binding( );
		binding.setName( bindingDefn.getBindingName( ) );
		binding.setExpression( createExpressionModel( bindingDefn.getExpression( ) ) );
		// Only a binding with an aggregate function gets AggrFunction and AggrOn. An empty group
		// list still gives an empty AggrOn.
		if ( bindingDefn.getAggrFunction( ) != null )
		{
			AggrFunction function = new AggrFunction( );
			function.setBirtFunction( bindingDefn.getAggrFunction( ) );
			binding.setAggrFunction( function );
			AggrOn aggrOn = new AggrOn( );
			for ( Object groupName : bindingDefn.getAggregatOns( ) )
			{
				// Group names must be Strings, and any other element throws ClassCastException.
				aggrOn.addGroupName( (String) groupName );
			}
			binding.setAggrOn( aggrOn );
		}
		return binding;
	}

	/**
	 * Script type and text of an expression; null for none, and no text for an expression that
	 * is not a script.
	 */
	private static Expression createExpressionModel( IBaseExpression expr )
	{
		if ( expr == null )
			return null;
		Expression model = new Expression( );
		model.setScriptType( expr.getScriptId( ) );
		if ( expr instanceof IScriptExpression )
			model.setValue( ( (IScriptExpression) expr ).getText( ) );
		return model;
	}
}
