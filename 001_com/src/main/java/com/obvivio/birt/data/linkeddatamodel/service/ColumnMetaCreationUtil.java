/*
 * Resolves report bindings into query columns by recursing through the same few methods.
 * getBindingValueGetter splits plain bindings from aggregations. getColumnMeta maps an expression
 * either to a data set row column or to a formula. createFormula resolves every row and binding
 * the formula text reads back through those same methods. Every call shares the query and the
 * category maps, and a binding of the outer query is resolved by a second instance built on the
 * parent query.
 */
package com.obvivio.birt.data.linkeddatamodel.service;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.AggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IQueryElementProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.core.data.IColumnBinding;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IBaseExpression;
import org.eclipse.birt.data.engine.api.IBaseQueryDefinition;
import org.eclipse.birt.data.engine.api.IBaseQueryResults;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.api.IGroupDefinition;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.core.DataException;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * Turns the bindings of a query over a linked data set into query columns and aggregations: a
 * binding that reads dataSetRow["category"] (or a date part of it) reads the alias column of the
 * category; a computed category or any other expression is a script formula over the columns it
 * reads; a binding with an aggregation function is an aggregation on the level of its
 * aggregate-on group. A formula reads an aggregation binding as the aggregation's value, and a
 * binding of the outer query (row._outer["name"] in a subquery) at the outer query's row.
 */
public class ColumnMetaCreationUtil
{
	private IBaseQueryDefinition query;
	private IQueryElementProvider provider;
	/**
	 * Category name to its alias column; consulted only when the category has no computed column.
	 */
	private Map<String, IAliasColumnDefinition> category2Alias;
	/**
	 * Category name to the script computing it; may be null, in which case every category goes
	 * through the alias map.
	 */
	private Map<String, IScriptExpression> category2ComputedColumn;
	/**
	 * The script scope given to every formula built here, and passed on to the instance made for
	 * the outer query.
	 */
	private Scriptable scope;

	public ColumnMetaCreationUtil( IBaseQueryDefinition query, IQueryElementProvider provider,
			Map<String, IAliasColumnDefinition> category2Alias,
			Map<String, IScriptExpression> category2ComputedColumn, IBaseQueryResults outerResults,
			Context cx, Scriptable scope, Scriptable dataMartScope )
	{
		this.query = query;
		this.provider = provider;
		this.category2Alias = category2Alias;
		this.category2ComputedColumn = category2ComputedColumn;
		this.scope = scope;
	}

	public ILinkedDataModelValueGetter getBindingValueGetter( String bindingName )
			throws DataException, LinkedDataModelException
	{
		// The binding must exist in the query; a binding without an aggregation function is just
		// the column or formula its expression reads.
		IBinding binding = (IBinding) query.getBindings( ).get( bindingName );
		if ( binding.getAggrFunction( ) == null )
			return new TabularCursorColumnValueGetter( getColumnMeta( binding.getExpression( ) ) );
		// An aggregation's argument is its expression, or else its first argument; with neither,
		// the aggregation is built with a null column.
		IBaseExpression argument = binding.getExpression( );
		if ( argument == null && !binding.getArguments( ).isEmpty( ) )
			argument = (IBaseExpression) binding.getArguments( ).get( 0 );
		// Level is one plus the index of the innermost group named in aggregate-on, and 0 when
		// none matches: with groups [region, city], {region, city} gives 2, {region} gives 1 and
		// an empty list gives 0.
		int level = 0;
		for ( Object on : binding.getAggregatOns( ) )
		{
			for ( int i = 0; i < query.getGroups( ).size( ); i++ )
			{
				if ( on.equals( ( (IGroupDefinition) query.getGroups( ).get( i ) ).getName( ) ) )
					level = Math.max( level, i + 1 );
			}
		}
		return new TabularCursorAggregationValueGetter( new AggregationDefinition( bindingName,
				binding.getAggrFunction( ),
				argument == null ? null : getColumnMeta( argument ),
				level ) );
	}

	/**
	 * The column a binding reads, or its aggregation's value.
	 */
	private IColumnMeta getBindingColumnMeta( String name ) throws DataException, LinkedDataModelException
	{
		IBinding binding = (IBinding) query.getBindings( ).get( name );
		// A formula reads an aggregation binding as a column named after the binding, carrying its
		// value rather than any data set column.
		if ( binding.getAggrFunction( ) != null )
			return new ColumnMeta( name, binding.getDataType( ) );
		return getColumnMeta( binding.getExpression( ) );
	}

	/**
	 * The column an expression reads, or a formula computing it.
	 */
	public IColumnMeta getColumnMeta( IBaseExpression expression ) throws DataException,
			LinkedDataModelException
	{
		// Only an expression that directly reads dataSetRow maps to a column; anything else
		// becomes a formula named by its own script text.
		DataSetRow row = DataSetRowExprUtil.getDirectReferencedDataSetRow( expression, query.getBindings( ) );
		if ( row != null )
			return getColumnMeta( row );
		return createFormula( ( (IScriptExpression) expression ).getText( ), expression );
	}

	private IColumnMeta getColumnMeta( DataSetRow row ) throws DataException, LinkedDataModelException
	{
		// A computed category wins over an alias of the same name and becomes a formula named
		// after the category.
		IScriptExpression computed = category2ComputedColumn == null ? null
				: category2ComputedColumn.get( row.getColumnName( ) );
		if ( computed != null )
			return createFormula( row.getColumnName( ), computed );
		IAliasColumnDefinition alias = category2Alias.get( row.getColumnName( ) );
		if ( alias == null )
			throw new DataException( "data.engine.InvalidBoundColumnName", row.getColumnName( ) );
		IColumnMeta column = provider.getColumnMeta( alias );
		// A plain read returns the provider's column as is; a date part gets a copy with that
		// decorator, keeping data set, name, type and position.
		if ( row.getDecorator( ) == IColumnMeta.ColumnDecorator.NONE )
			return column;
		return new ColumnMeta( column.getDataSet( ), column.getName( ), column.getDataType( ), column.getPosition( ),
				row.getDecorator( ) );
	}

	private IColumnMeta createFormula( String name, IBaseExpression expression ) throws DataException,
			LinkedDataModelException
	{
		String text = ( (IScriptExpression) expression ).getText( );
		// Parsed with an empty binding map, so only dataSetRow references written directly in the
		// text become rows; each is resolved again through getColumnMeta, which may itself build a
		// formula.
		List<DataSetRow> rows = new ArrayList<DataSetRow>( DataSetRowExprUtil.getReferencedDataSetRow( new ScriptExpression( text ),
				new HashMap<String, IBinding>( ) ) );
		List<IColumnMeta> referred = new ArrayList<IColumnMeta>( );
		for ( DataSetRow row : rows )
			referred.add( getColumnMeta( row ) );
		List<String> bindings = new ArrayList<String>( );
		try
		{
			for ( IColumnBinding binding : ExpressionUtil.extractColumnExpressions( text ) )
			{
				String bound = binding.getResultSetColumnName( );
				// The _outer. prefix keeps outer and own bindings of one name apart, and a key
				// read twice is added once, so bindings and referred stay in step: referred holds
				// the rows' columns first, then one column per key in first-seen order.
				String key = binding.getOuterLevel( ) > 0 ? "_outer." + bound : bound;
				if ( bindings.contains( key ) )
					continue;
				bindings.add( key );
				if ( binding.getOuterLevel( ) > 0 )
				{
					// The parent query's bindings are resolved by an instance sharing this one's
					// provider, category maps and scope.
					ColumnMetaCreationUtil outer = new ColumnMetaCreationUtil( query.getParentQuery( ),
							provider,
							category2Alias,
							category2ComputedColumn,
							null,
							null,
							scope,
							null );
					referred.add( new ColumnMeta( outer.getBindingColumnMeta( bound ), bound ) );
				}
				else
					referred.add( getBindingColumnMeta( bound ) );
			}
		}
		catch ( BirtException e )
		{
			// Failures parsing the script text surface as a DataException, like the other errors
			// thrown here.
			throw DataException.wrap( e );
		}
		return new ColumnMeta( name, expression.getDataType( ), new ScriptFormula( name,
				expression.getDataType( ),
				text,
				rows,
				bindings,
				referred,
				scope ) );
	}
}
