/*
 * Works as a one-shot collector: adaptGroups, adaptFilters and adaptSorts can be called in any
 * order on one instance, and each adds to the shared lists of groups, filters, sorts and needed
 * columns. All column metas come from the injected ColumnMetaCreationUtil. Afterwards the caller
 * reads the results through the getters, which return the live lists rather than copies. The order
 * of calls matters: a filter's generated name comes from the running filter count. A group's
 * filters are adapted right after that group is added, so they carry its 1-based level. Any
 * LinkedDataModelException is rethrown as a DataException.
 */
package com.obvivio.birt.data.linkeddatamodel.service;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.BaseFormula;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.GroupDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta.ColumnDecorator;
import com.obvivio.birt.data.linkeddatamodel.api.query.IFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ISortDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.SortDefinition;
import com.obvivio.birt.data.linkeddatamodel.impl.SelectorFilterDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IBaseExpression;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.api.IExpressionCollection;
import org.eclipse.birt.data.engine.api.IGroupDefinition;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.core.DataException;

/**
 * Turns the groups, filters and sorts of a BIRT query over a linked data set into those of a
 * tabular query, collecting the columns they need: a group on a date column with a date interval
 * groups on the date part (DateTimeGroupKeyColumnMetaFactory), with a numeric interval on the
 * interval's index, with a string prefix interval on the prefix; a filter keeps the rows where its
 * condition, a formula column, is true, or the rows with the top or bottom N values. A group's
 * filters, and the query's filters that rank rows, are applied after the aggregations.
 */
public class QueryAdaptUtil
{
	/**
	 * The group's interval value indexes this array directly, so the slots must follow BIRT's
	 * IGroupDefinition interval constants from year to second. Only values above NO_INTERVAL and
	 * below the length, 9, are looked up, so slot 0 is never read; interval 2, for example, picks
	 * MONTH.
	 */
	private static final ColumnDecorator[] DATE_INTERVALS = {
			null, ColumnDecorator.YEAR, ColumnDecorator.MONTH, ColumnDecorator.QUARTER, ColumnDecorator.WEEKOFYEAR,
			ColumnDecorator.DAYOFYEAR, ColumnDecorator.HOUR, ColumnDecorator.MINUTE, ColumnDecorator.SECOND
	};

	/**
	 * Indexed by operator minus OP_TOP_N, so the order must follow IConditionalExpression's
	 * OP_TOP_N through OP_BOTTOM_PERCENT; for example, OP_BOTTOM_N lands on index 1, BOTTOM_N.
	 */
	private static final IFilterDefinition.FilterFunction[] RANKS = {
			IFilterDefinition.FilterFunction.TOP_N, IFilterDefinition.FilterFunction.BOTTOM_N,
			IFilterDefinition.FilterFunction.TOP_PERCENT, IFilterDefinition.FilterFunction.BOTTOM_PERCENT
	};

	/**
	 * Builds every column meta this class uses from a BIRT expression.
	 */
	private ColumnMetaCreationUtil creator;
	/**
	 * Distinct columns the group keys and sorts need, in order of first use; filter conditions are
	 * built without being added here.
	 */
	private List<IColumnMeta> columns = new ArrayList<IColumnMeta>( );
	private List<com.obvivio.birt.data.linkeddatamodel.api.query.IGroupDefinition> groups = new ArrayList<com.obvivio.birt.data.linkeddatamodel.api.query.IGroupDefinition>( );
	private List<ISortDefinition> sorts = new ArrayList<ISortDefinition>( );
	private List<IFilterDefinition> filters = new ArrayList<IFilterDefinition>( );

	private QueryAdaptUtil( ColumnMetaCreationUtil creator )
	{
		this.creator = creator;
	}

	public static QueryAdaptUtil newInstance( ColumnMetaCreationUtil creator )
	{
		return new QueryAdaptUtil( creator );
	}

	/**
	 * Builds the meta and records it once; the contains check goes by IColumnMeta equality, so
	 * equal metas built by separate calls are kept only once.
	 */
	private IColumnMeta column( IBaseExpression expression ) throws DataException, LinkedDataModelException
	{
		IColumnMeta column = creator.getColumnMeta( expression );
		if ( !columns.contains( column ) )
			columns.add( column );
		return column;
	}

	/**
	 * A binding takes precedence over the expression: binding "total" becomes the script
	 * row["total"]. With no binding, the raw expression is used as it stands.
	 */
	private static IBaseExpression keyExpression( String binding, String expression )
	{
		return new ScriptExpression( binding != null ? "row[\"" + binding + "\"]" : expression );
	}

	public void adaptGroups( List groups ) throws DataException
	{
		try
		{
			// Keys of the enclosing groups, outermost first, handed to the date factory so a date
			// key can take its outer levels into account.
			List<IColumnMeta> parents = new ArrayList<IColumnMeta>( );
			for ( Object o : groups )
			{
				IGroupDefinition group = (IGroupDefinition) o;
				IColumnMeta key = creator.getColumnMeta( keyExpression( group.getKeyColumn( ), group.getKeyExpression( ) ) );
				// Date intervals are numbered inside the DATE_INTERVALS range and turn into a
				// date-part key; for example, a month interval with range 3 passes MONTH and 3.
				if ( group.getInterval( ) > IGroupDefinition.NO_INTERVAL
						&& group.getInterval( ) < DATE_INTERVALS.length )
					key = DateTimeGroupKeyColumnMetaFactory.getGroupColumnMeta( parents,
							key,
							DATE_INTERVALS[group.getInterval( )],
							(int) group.getIntervalRange( ),
							group.getIntervalStart( ) );
				else if ( group.getInterval( ) == IGroupDefinition.NUMERIC_INTERVAL
						|| group.getInterval( ) == IGroupDefinition.STRING_PREFIX_INTERVAL )
					key = new ColumnMeta( key.getName( ) + ":$$INTERNAL_INTERVAL", DataType.UNKNOWN_TYPE, new Interval( key,
							group.getInterval( ) == IGroupDefinition.NUMERIC_INTERVAL,
							group.getIntervalRange( ),
							group.getIntervalStart( ) ) );
				if ( !columns.contains( key ) )
					columns.add( key );
				// Added only after this group's key is final, so the next, inner group sees it as
				// a parent.
				parents.add( key );
				GroupDefinition definition = new GroupDefinition( key );
				// Any direction other than SORT_DESC, including none, counts as ascending.
				definition.setSortDirection( group.getSortDirection( ) != IGroupDefinition.SORT_DESC );
				for ( Object sort : group.getSorts( ) )
					definition.getSorts( ).add( sort( sort ) );
				this.groups.add( definition );
				// The level is the list size after adding, so the first group's filters get level
				// 1, the second's 2.
				adaptFilters( group.getFilters( ), this.groups.size( ) );
			}
		}
		catch ( LinkedDataModelException e )
		{
			throw DataException.wrap( e );
		}
	}

	public void adaptFilters( List filters ) throws DataException
	{
		// -1 marks filters on the whole query rather than on a group.
		adaptFilters( filters, -1 );
	}

	/**
	 * @param groupLevel
	 *            the level of the group the filters are on, -1 for the query's
	 */
	private void adaptFilters( List filters, int groupLevel ) throws DataException
	{
		try
		{
			for ( Object o : filters )
			{
				IBaseExpression expression = ( (org.eclipse.birt.data.engine.api.IFilterDefinition) o ).getExpression( );
				IColumnMeta condition;
				if ( expression instanceof IConditionalExpression )
				{
					IConditionalExpression conditional = (IConditionalExpression) expression;
					// Taken from the count before this filter is added: after two filters, this
					// one is "filter2". Rank filters also count, because they are added to the
					// same list.
					String name = "filter" + this.filters.size( );
					IColumnMeta tested = creator.getColumnMeta( conditional.getExpression( ) );
					int operator = conditional.getOperator( );
					// Rank operators keep the top or bottom rows by the tested value. Operand1
					// must yield a ColumnMeta whose formula can be evaluated without a row, or the
					// cast or the evaluation fails.
					if ( operator >= IConditionalExpression.OP_TOP_N
							&& operator <= IConditionalExpression.OP_BOTTOM_PERCENT )
					{
						// N is a constant: a formula reading no column
						Object n = ( (ColumnMeta) creator.getColumnMeta( conditional.getOperand1( ) ) ).getFormula( ).evaluate( );
						// Math.max turns the query-level -1 into 0 for rank filters; a group's
						// rank filter keeps its own level.
						this.filters.add( new SelectorFilterDefinition( tested,
								RANKS[operator - IConditionalExpression.OP_TOP_N],
								new Object[]{ n },
								Math.max( groupLevel, 0 ) ) );
						// Skips the TRUE filter below, since a rank filter is already complete.
						continue;
					}
					// A list operand, as for an IN test, is turned into one single-column row per
					// expression, each tested against the one tested column.
					if ( conditional.getOperand1( ) instanceof IExpressionCollection )
					{
						List<List<Object>> operands = new ArrayList<List<Object>>( );
						for ( Object operand : ( (IExpressionCollection) conditional.getOperand1( ) ).getExpressions( ) )
							operands.add( Collections.<Object> singletonList( creator.getColumnMeta( (IBaseExpression) operand ) ) );
						condition = new ColumnMeta( name, DataType.BOOLEAN_TYPE, new CollectionConditionalExpressionFormula( name,
								Collections.singletonList( tested ),
								conditional.getOperator( ),
								operands ) );
					}
					else
						condition = new ColumnMeta( name, DataType.BOOLEAN_TYPE, new ConditionalExpressionFormula( name,
								tested,
								conditional.getOperator( ),
								operand( conditional.getOperand1( ) ),
								operand( conditional.getOperand2( ) ) ) );
				}
				else
					condition = creator.getColumnMeta( (IScriptExpression) expression );
				// Each non-rank filter keeps the rows whose boolean condition column is true, with
				// no arguments.
				this.filters.add( new SelectorFilterDefinition( condition,
						IFilterDefinition.FilterFunction.TRUE,
						new Object[0],
						groupLevel ) );
			}
		}
		catch ( LinkedDataModelException e )
		{
			throw DataException.wrap( e );
		}
	}

	/**
	 * Returns null when the conditional has no such operand, passing that null on to
	 * ConditionalExpressionFormula.
	 */
	private IColumnMeta operand( IBaseExpression operand ) throws DataException, LinkedDataModelException
	{
		return operand == null ? null : creator.getColumnMeta( operand );
	}

	public void adaptSorts( List sorts ) throws DataException
	{
		try
		{
			for ( Object o : sorts )
				this.sorts.add( sort( o ) );
		}
		catch ( LinkedDataModelException e )
		{
			throw DataException.wrap( e );
		}
	}

	/**
	 * The sort's expression takes precedence; without one, its column name is read as row["name"].
	 * Either way the key column is recorded through column().
	 */
	private ISortDefinition sort( Object o ) throws DataException, LinkedDataModelException
	{
		org.eclipse.birt.data.engine.api.ISortDefinition sort = (org.eclipse.birt.data.engine.api.ISortDefinition) o;
		IBaseExpression key = sort.getExpression( ) != null ? sort.getExpression( )
				: keyExpression( sort.getColumn( ), null );
		return new SortDefinition( column( key ),
				sort.getSortDirection( ) != org.eclipse.birt.data.engine.api.ISortDefinition.SORT_DESC );
	}

	public List<IColumnMeta> getColumns( )
	{
		return this.columns;
	}

	/**
	 * Groups, filters and sorts need no aggregation of their own.
	 */
	public Collection<IAggregationDefinition> getAggregations( )
	{
		// A new empty list on each call.
		return new ArrayList<IAggregationDefinition>( );
	}

	public List<com.obvivio.birt.data.linkeddatamodel.api.query.IGroupDefinition> getGroups( )
	{
		return this.groups;
	}

	public List<ISortDefinition> getSorts( )
	{
		return this.sorts;
	}

	public List<IFilterDefinition> getFilters( )
	{
		return this.filters;
	}

	/**
	 * The group key of a numeric interval: the index of the interval of the range's width, counted
	 * from the start (from 0 without one), -1 below the start or for null; of a string prefix
	 * interval: the first characters, as many as the range.
	 */
	private static class Interval extends BaseFormula
	{
		private boolean numeric;
		private double range;
		private Object start;

		Interval( IColumnMeta key, boolean numeric, double range, Object start ) throws LinkedDataModelException
		{
			// The formula's name is the key column's name, and the key is its only referred
			// column, read at index 0 by evaluate.
			super( key.getName( ), DataType.UNKNOWN_TYPE, Collections.singletonList( key ), new ArrayList<Object>( ) );
			this.numeric = numeric;
			this.range = range;
			this.start = start;
		}

		public Object evaluate( ) throws LinkedDataModelException
		{
			Object value = getValueGetter( referredColumn.get( 0 ) ).get( );
			try
			{
				if ( !numeric )
				{
					// A null value counts as "". With range 3, "Berlin" becomes "Ber"; with range
					// 0 or less, the full text is kept.
					String text = value == null ? "" : DataTypeUtil.toString( value );
					return range > 0 && text.length( ) > range ? text.substring( 0, (int) range ) : text;
				}
				if ( value == null )
					return -1d;
				double number = DataTypeUtil.toDouble( value ).doubleValue( );
				// With start 10 and range 5, the value 27 gives floor(17/5) = 3, and 7 gives -1.
				// With range 0, the value itself is the key.
				double from = start == null ? 0 : DataTypeUtil.toDouble( start ).doubleValue( );
				if ( number < from )
					return -1d;
				return range > 0 ? Math.floor( ( number - from ) / range ) : number;
			}
			catch ( BirtException e )
			{
				throw LinkedDataModelException.wrap( e );
			}
		}
	}
}
