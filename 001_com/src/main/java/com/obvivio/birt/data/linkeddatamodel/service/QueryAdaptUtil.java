package com.obvivio.birt.data.linkeddatamodel.service;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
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
 * groups on the date part (DateTimeGroupKeyColumnMetaFactory); a filter keeps the rows where its
 * condition, a formula column, is true.
 */
public class QueryAdaptUtil
{
	private static final ColumnDecorator[] DATE_INTERVALS = {
			null, ColumnDecorator.YEAR, ColumnDecorator.MONTH, ColumnDecorator.QUARTER, ColumnDecorator.WEEKOFYEAR,
			ColumnDecorator.DAYOFYEAR, ColumnDecorator.HOUR, ColumnDecorator.MINUTE, ColumnDecorator.SECOND
	};

	private ColumnMetaCreationUtil creator;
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

	private IColumnMeta column( IBaseExpression expression ) throws DataException, LinkedDataModelException
	{
		IColumnMeta column = creator.getColumnMeta( expression );
		if ( !columns.contains( column ) )
			columns.add( column );
		return column;
	}

	private static IBaseExpression keyExpression( String binding, String expression )
	{
		return new ScriptExpression( binding != null ? "row[\"" + binding + "\"]" : expression );
	}

	public void adaptGroups( List groups ) throws DataException
	{
		try
		{
			List<IColumnMeta> parents = new ArrayList<IColumnMeta>( );
			for ( Object o : groups )
			{
				IGroupDefinition group = (IGroupDefinition) o;
				IColumnMeta key = creator.getColumnMeta( keyExpression( group.getKeyColumn( ), group.getKeyExpression( ) ) );
				if ( group.getInterval( ) > IGroupDefinition.NO_INTERVAL
						&& group.getInterval( ) < DATE_INTERVALS.length )
					key = DateTimeGroupKeyColumnMetaFactory.getGroupColumnMeta( parents,
							key,
							DATE_INTERVALS[group.getInterval( )],
							(int) group.getIntervalRange( ),
							group.getIntervalStart( ) );
				if ( !columns.contains( key ) )
					columns.add( key );
				parents.add( key );
				GroupDefinition definition = new GroupDefinition( key );
				definition.setSortDirection( group.getSortDirection( ) != IGroupDefinition.SORT_DESC );
				this.groups.add( definition );
			}
		}
		catch ( LinkedDataModelException e )
		{
			throw DataException.wrap( e );
		}
	}

	public void adaptFilters( List filters ) throws DataException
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
					String name = "filter" + this.filters.size( );
					IColumnMeta tested = creator.getColumnMeta( conditional.getExpression( ) );
					if ( conditional.getOperand1( ) instanceof IExpressionCollection )
					{
						List<List<Object>> operands = new ArrayList<List<Object>>( );
						for ( Object operand : ( (IExpressionCollection) conditional.getOperand1( ) ).getExpressions( ) )
							operands.add( Collections.<Object> singletonList( creator.getColumnMeta( (IBaseExpression) operand ) ) );
						condition = new ColumnMeta( name, 1, new CollectionConditionalExpressionFormula( name,
								Collections.singletonList( tested ),
								conditional.getOperator( ),
								operands ) );
					}
					else
						condition = new ColumnMeta( name, 1, new ConditionalExpressionFormula( name,
								tested,
								conditional.getOperator( ),
								operand( conditional.getOperand1( ) ),
								operand( conditional.getOperand2( ) ) ) );
				}
				else
					condition = creator.getColumnMeta( (IScriptExpression) expression );
				this.filters.add( new SelectorFilterDefinition( condition,
						IFilterDefinition.FilterFunction.TRUE,
						new Object[0] ) );
			}
		}
		catch ( LinkedDataModelException e )
		{
			throw DataException.wrap( e );
		}
	}

	private IColumnMeta operand( IBaseExpression operand ) throws DataException, LinkedDataModelException
	{
		return operand == null ? null : creator.getColumnMeta( operand );
	}

	public void adaptSorts( List sorts ) throws DataException
	{
		try
		{
			for ( Object o : sorts )
			{
				org.eclipse.birt.data.engine.api.ISortDefinition sort = (org.eclipse.birt.data.engine.api.ISortDefinition) o;
				IBaseExpression key = sort.getExpression( ) != null ? sort.getExpression( )
						: keyExpression( sort.getColumn( ), null );
				this.sorts.add( new SortDefinition( column( key ),
						sort.getSortDirection( ) != org.eclipse.birt.data.engine.api.ISortDefinition.SORT_DESC ) );
			}
		}
		catch ( LinkedDataModelException e )
		{
			throw DataException.wrap( e );
		}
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
}
