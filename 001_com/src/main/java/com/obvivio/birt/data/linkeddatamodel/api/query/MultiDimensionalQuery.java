package com.obvivio.birt.data.linkeddatamodel.api.query;

import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryContext;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IMultiDimensionalQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.data.engine.olap.data.api.DimLevel;
import org.eclipse.birt.data.engine.olap.impl.query.CubeQueryExecutor;

/**
 * A multidimensional query: the rows of a tabular query (the fact rows, holding the edge columns
 * and the measure columns) grouped on a column edge and a row edge, with measures aggregated per
 * cell.
 */
public class MultiDimensionalQuery implements IMultiDimensionalQuery
{
	private ITabularQuery factQuery;
	private IEdgeDefinition xEdge;
	private IEdgeDefinition yEdge;
	/**
	 * The lists are returned as they are from the getters, so a caller's changes to them show up
	 * here. Entries stay in the order they were added.
	 */
	private List<Measure> measures = new ArrayList<Measure>( );
	private List<ColumnMeta> formulas = new ArrayList<ColumnMeta>( );
	private String queryId;
	private LinkedDataModelQueryContext context;
	/**
	 * This field, levels and categoryColumns stay null until setCubeQuery is called.
	 */
	private CubeQueryExecutor cubeQueryExecutor;
	private List<DimLevel> levels;
	private Map<String, IColumnMeta> categoryColumns;

	/**
	 * Either edge may be null.
	 */
	public MultiDimensionalQuery( ITabularQuery factQuery, IEdgeDefinition xEdge,
			IEdgeDefinition yEdge )
	{
		this.factQuery = factQuery;
		this.xEdge = xEdge;
		this.yEdge = yEdge;
	}

	/**
	 * @param function
	 *            a BIRT aggregation function name, e.g. "SUM"
	 * @param aggregateOn
	 *            the edge columns the value is grouped by; null for all of them, empty for the
	 *            grand total
	 */
	public void addMeasure( String name, String function, IColumnMeta column,
			List<IColumnMeta> aggregateOn )
	{
		// Names are not checked, so two measures of one name are both kept.
		this.measures.add( new Measure( name, function, column, aggregateOn ) );
	}

	public List<Measure> getMeasures( )
	{
		return this.measures;
	}

	/**
	 * A formula column computed per cell from the measures, formulas and edge columns it refers
	 * to; its value is read by the column's name.
	 */
	public void addFormula( ColumnMeta formulaColumn )
	{
		this.formulas.add( formulaColumn );
	}

	public List<ColumnMeta> getFormulas( )
	{
		return this.formulas;
	}

	public ITabularQuery getFactQuery( )
	{
		return this.factQuery;
	}

	public void setContext( LinkedDataModelQueryContext context )
	{
		this.context = context;
	}

	public LinkedDataModelQueryContext getContext( )
	{
		return this.context;
	}

	public void setQueryId( String queryId )
	{
		this.queryId = queryId;
	}

	public String getQueryId( )
	{
		return this.queryId;
	}

	/**
	 * The cube query the edges and measures come from, with its filters and sorts, and the cube's
	 * levels (those of the edges and those it refers to): each level and measure is the fact
	 * column of the category with its name.
	 */
	public void setCubeQuery( CubeQueryExecutor cubeQueryExecutor, List<DimLevel> levels,
			Map<String, IColumnMeta> categoryColumns )
	{
		this.cubeQueryExecutor = cubeQueryExecutor;
		this.levels = levels;
		this.categoryColumns = categoryColumns;
	}

	public List<DimLevel> getLevels( )
	{
		// Null before setCubeQuery.
		return this.levels;
	}

	public CubeQueryExecutor getCubeQueryExecutor( )
	{
		return this.cubeQueryExecutor;
	}

	public Map<String, IColumnMeta> getCategoryColumns( )
	{
		return this.categoryColumns;
	}

	public IEdgeDefinition getXEdge( )
	{
		return this.xEdge;
	}

	public IEdgeDefinition getYEdge( )
	{
		return this.yEdge;
	}

	/**
	 * An aggregation of one fact column per cell.
	 */
	public static class Measure implements IAggregationDefinition
	{
		private String name;
		private String function;
		private IColumnMeta column;
		private List<IColumnMeta> aggregateOn;

		/**
		 * Package-private: code outside this package makes measures only through addMeasure.
		 */
		Measure( String name, String function, IColumnMeta column, List<IColumnMeta> aggregateOn )
		{
			this.name = name;
			this.function = function;
			this.column = column;
			this.aggregateOn = aggregateOn;
		}

		public String getName( )
		{
			return this.name;
		}

		public String getFunction( )
		{
			return this.function;
		}

		public IColumnMeta getColumn( )
		{
			return this.column;
		}

		public List<IColumnMeta> getAggregateOn( )
		{
			// Kept as given and not normalized, because null (all edge columns) and empty (grand
			// total) mean different things.
			return this.aggregateOn;
		}
	}
}
