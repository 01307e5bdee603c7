/*
 * Setup happens in the constructor: it works out the cube's levels and categories once and
 * prepares the fact query. On each call, getPreparedQuery runs that fact query and pairs each
 * category with a fact column by position. It then builds the MultiDimensionalQuery with its
 * edges, measures and formulas, along with a fresh binding value fetcher. getBindingValueFetcher
 * returns that fetcher, so it is null until getPreparedQuery has run, and each later call replaces
 * it. execute only wraps this object in LinkedDataSetMDQueryResults.
 */
package com.obvivio.birt.data.linkeddatamodel.service.cube.query;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IMultiDimensionalQuery;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.EdgeDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularQuery;
import com.obvivio.birt.data.linkeddatamodel.api.query.MultiDimensionalQuery;
import com.obvivio.birt.data.linkeddatamodel.api.query.TabularQuery;
import com.obvivio.birt.data.linkeddatamodel.service.LinkedDataACLUtil;
import com.obvivio.birt.data.linkeddatamodel.service.LinkedDataValueFetcher;
import com.obvivio.birt.data.linkeddatamodel.service.MDCursorAggregationValueGetter;
import com.obvivio.birt.data.linkeddatamodel.service.MDCursorDimensionValueGetter;
import com.obvivio.birt.data.linkeddatamodel.service.MDCursorFormualAggregationValueGetter;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.query.PreparedLinkedDataSetQuery;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.query.QueryResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.core.data.IColumnBinding;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IBaseDataSetDesign;
import org.eclipse.birt.data.engine.api.IBaseQueryResults;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.api.IFilterDefinition;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.DataEngineImpl;
import org.eclipse.birt.data.engine.impl.DataEngineSession;
import org.eclipse.birt.data.engine.olap.api.ICubeQueryResults;
import org.eclipse.birt.data.engine.olap.api.IPreparedCubeQuery;
import org.eclipse.birt.data.engine.olap.api.query.IBaseCubeQueryDefinition;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.eclipse.birt.data.engine.olap.api.query.IDimensionDefinition;
import org.eclipse.birt.data.engine.olap.api.query.IEdgeDefinition;
import org.eclipse.birt.data.engine.olap.api.query.ILevelDefinition;
import org.eclipse.birt.data.engine.olap.api.query.IMeasureDefinition;
import org.eclipse.birt.data.engine.olap.data.api.DimLevel;
import org.eclipse.birt.data.engine.olap.impl.query.CubeQueryExecutor;
import org.eclipse.birt.data.engine.olap.util.OlapExpressionCompiler;
import org.eclipse.birt.data.engine.olap.util.OlapExpressionUtil;
import org.mozilla.javascript.Scriptable;

/**
 * A cube query over a linked data set. Each level and each measure of the cube is the category of
 * the linked data set with its name; the fact rows are those of a tabular query over the data set
 * with one binding per category, prepared as a linked data set query. Level bindings are read from
 * the edges' dimension cursors, measure bindings are aggregated per cell, with the cube's filters,
 * by BIRT's cube engine on a virtual cube over the fact rows; any other binding is a formula over
 * the bindings it reads, computed per cell.
 */
public class PreparedLinkedDataCubeQuery implements IPreparedCubeQuery
{
	private ICubeQueryDefinition cubeQuery;
	private DataEngineSession session;
	private Map appContext;
	private PreparedLinkedDataSetQuery factQuery;
	/**
	 * Category i is bound at index i of the fact query, and getPreparedQuery relies on that order
	 * to pair category i with fact column i.
	 */
	private List<String> categories = new ArrayList<String>( );
	// the cube's levels: those on the row edge, on the column edge, then those the query refers to
	private List<DimLevel> levels = new ArrayList<DimLevel>( );
	private LinkedDataValueFetcher valueFetcher;

	public PreparedLinkedDataCubeQuery( DataEngineImpl engine, ICubeQueryDefinition cubeQuery,
			IBaseDataSetDesign design, Map appContext ) throws DataException
	{
		this.cubeQuery = cubeQuery;
		this.session = engine.getSession( );
		this.appContext = appContext;
		// Only the first hierarchy of each dimension contributes levels; the row edge comes first,
		// then the column edge.
		for ( int edgeType : new int[]{ ICubeQueryDefinition.ROW_EDGE, ICubeQueryDefinition.COLUMN_EDGE } )
		{
			IEdgeDefinition edge = cubeQuery.getEdge( edgeType );
			for ( int i = 0; edge != null && i < edge.getDimensions( ).size( ); i++ )
			{
				IDimensionDefinition dim = edge.getDimensions( ).get( i );
				for ( ILevelDefinition level : dim.getHierarchy( ).get( 0 ).getLevels( ) )
					addLevel( new DimLevel( dim.getName( ), level.getName( ) ) );
			}
		}
		// the levels off the edges that filters and bindings refer to
		for ( IFilterDefinition filter : (List<IFilterDefinition>) cubeQuery.getFilters( ) )
			for ( Object level : OlapExpressionCompiler.getReferencedDimLevel( filter.getExpression( ),
					cubeQuery.getBindings( ) ) )
				addLevel( (DimLevel) level );
		// Levels named in a binding's aggregate-on list, or read directly by a binding, are also
		// added.
		for ( IBinding binding : (List<IBinding>) cubeQuery.getBindings( ) )
		{
			for ( Object level : binding.getAggregatOns( ) )
				addLevel( OlapExpressionUtil.getTargetDimLevel( level.toString( ) ) );
			String text = binding.getExpression( ) instanceof IScriptExpression
					? ( (IScriptExpression) binding.getExpression( ) ).getText( ) : null;
			if ( text != null && OlapExpressionUtil.isReferenceToDimLevel( text ) )
				addLevel( OlapExpressionUtil.getTargetDimLevel( text ) );
		}
		// Measures come after all levels, and a measure with the same name as a level shares that
		// level's category.
		for ( IMeasureDefinition measure : (List<IMeasureDefinition>) cubeQuery.getMeasures( ) )
			addCategory( measure.getName( ) );

		QueryDefinition facts = new QueryDefinition( );
		facts.setDataSetName( design.getName( ) );
		for ( String category : categories )
			facts.addBinding( new Binding( category, new ScriptExpression( "dataSetRow[\""
					+ category + "\"]" ) ) );
		this.factQuery = new PreparedLinkedDataSetQuery( engine, facts, design, appContext, null );
	}

	/**
	 * The category is the level name alone, so same-named levels of two dimensions share one fact
	 * column. The level is still added to levels once per dimension.
	 */
	private void addLevel( DimLevel level )
	{
		DimLevel key = new DimLevel( level.getDimensionName( ), level.getLevelName( ) );
		if ( !levels.contains( key ) )
		{
			levels.add( key );
			addCategory( level.getLevelName( ) );
		}
	}

	private void addCategory( String name )
	{
		if ( !categories.contains( name ) )
			categories.add( name );
	}

	/**
	 * Levels of the edge's dimensions in edge order, from each dimension's first hierarchy, or an
	 * empty list when the edge is absent.
	 */
	private List<ILevelDefinition> getLevels( int edgeType )
	{
		List<ILevelDefinition> levels = new ArrayList<ILevelDefinition>( );
		IEdgeDefinition edge = cubeQuery.getEdge( edgeType );
		if ( edge == null )
			return levels;
		for ( IDimensionDefinition dim : edge.getDimensions( ) )
			levels.addAll( dim.getHierarchy( ).get( 0 ).getLevels( ) );
		return levels;
	}

	public ICubeQueryResults execute( Scriptable scope ) throws DataException
	{
		return execute( null, scope );
	}

	public ICubeQueryResults execute( IBaseQueryResults outerResults, Scriptable scope )
			throws DataException
	{
		return new LinkedDataSetMDQueryResults( outerResults, this, session, QueryResults.getScope( session, scope ),
				null, session.getEngineContext( ), appContext );
	}

	public IBaseCubeQueryDefinition getCubeQueryDefinition( )
	{
		return this.cubeQuery;
	}

	public LinkedDataACLUtil getACLUtil( )
	{
		return this.factQuery.getACLUtil( );
	}

	/**
	 * Builds the multidimensional query and a new binding value fetcher for it, so a sub cube query
	 * does not take over the fetcher of its parent.
	 */
	public IMultiDimensionalQuery getPreparedQuery( IBaseQueryResults outerResults,
			Scriptable scope, Scriptable dataMartScope, boolean isSubQuery )
			throws DataException, LinkedDataModelException
	{
		// Runs the fact preparation on each call, so the columns follow the current outer results
		// and scope.
		ITabularQuery facts = this.factQuery.getPreparedQuery( outerResults, scope );
		List<IColumnMeta> columns = ( (TabularQuery) facts ).getColumns( );
		Map<String, IColumnMeta> categoryColumns = new HashMap<String, IColumnMeta>( );
		// With categories [Region, Year, Sales], columns 0 to 2 go to them in that order.
		for ( int i = 0; i < categories.size( ); i++ )
			categoryColumns.put( categories.get( i ), columns.get( i ) );

		// Null when the edge is absent; the column edge becomes x and the row edge becomes y.
		List<IColumnMeta> xColumns = getEdgeColumns( ICubeQueryDefinition.COLUMN_EDGE, categoryColumns );
		List<IColumnMeta> yColumns = getEdgeColumns( ICubeQueryDefinition.ROW_EDGE, categoryColumns );
		MultiDimensionalQuery query = new MultiDimensionalQuery( facts,
				xColumns == null ? null : new EdgeDefinition( xColumns ),
				yColumns == null ? null : new EdgeDefinition( yColumns ) );
		// the cube's filters are applied by BIRT's cube engine on a virtual cube over the fact rows
		query.setCubeQuery( new CubeQueryExecutor( outerResults, cubeQuery, session, scope,
				session.getEngineContext( ) ), levels, categoryColumns );

		LinkedDataValueFetcher fetcher = new LinkedDataValueFetcher( );
		List<IBinding> bindings = cubeQuery.getBindings( );
		Map<String, IColumnMeta> levelBindings = new HashMap<String, IColumnMeta>( );
		List<IBinding> formulas = new ArrayList<IBinding>( );
		for ( IBinding binding : bindings )
		{
			String text = binding.getExpression( ) instanceof IScriptExpression
					? ( (IScriptExpression) binding.getExpression( ) ).getText( ) : null;
			String measure = OlapExpressionUtil.getMeasure( binding.getExpression( ) );
			// Checked first, so a level reference is never treated as a measure or a formula.
			if ( text != null && OlapExpressionUtil.isReferenceToDimLevel( text ) )
			{
				DimLevel level = OlapExpressionUtil.getTargetDimLevel( text );
				IColumnMeta column = categoryColumns.get( level.getLevelName( ) );
				levelBindings.put( binding.getBindingName( ), column );
				fetcher.addValueGetter( binding.getBindingName( ),
						new MDCursorDimensionValueGetter( column, xColumns != null
								&& xColumns.contains( column ) ) );
			}
			else if ( measure != null )
			{
				List<IColumnMeta> on = null;
				// Stays null when the binding lists no aggregate-on levels; otherwise each level
				// maps to its category's column.
				if ( !binding.getAggregatOns( ).isEmpty( ) )
				{
					on = new ArrayList<IColumnMeta>( );
					for ( Object levelRef : binding.getAggregatOns( ) )
						on.add( categoryColumns.get( OlapExpressionUtil.getTargetDimLevel( levelRef.toString( ) )
								.getLevelName( ) ) );
				}
				// The binding's own function comes first, then the measure's, then SUM.
				String function = binding.getAggrFunction( ) != null ? binding.getAggrFunction( )
						: getMeasureFunction( measure );
				query.addMeasure( binding.getBindingName( ), function, categoryColumns.get( measure ), on );
				List<MultiDimensionalQuery.Measure> measures = query.getMeasures( );
				// The getter is tied to the measure just added, the last in the list.
				fetcher.addValueGetter( binding.getBindingName( ),
						new MDCursorAggregationValueGetter( measures.get( measures.size( ) - 1 ),
								binding.getDataType( ) ) );
			}
			else if ( text != null )
			{
				// Deferred until every level binding is in levelBindings, so a formula can read a
				// level binding declared after it.
				formulas.add( binding );
			}
			else
			{
				// A binding that is neither a script nor a measure reference cannot be served.
				throw new DataException( "data.query.invalidColumnBinding", binding.getBindingName( ) );
			}
		}
		// any other binding is a formula over the bindings it reads as data["name"]
		for ( IBinding binding : formulas )
		{
			String text = ( (IScriptExpression) binding.getExpression( ) ).getText( );
			List<String> names = new ArrayList<String>( );
			List<IColumnMeta> referred = new ArrayList<IColumnMeta>( );
			try
			{
				// Collects the data["name"] references. A repeated name is skipped so names and
				// referred stay aligned index for index, as CubeFormula reads them.
				for ( IColumnBinding ref : ExpressionUtil.extractColumnExpressions( text,
						ExpressionUtil.DATA_INDICATOR ) )
				{
					String name = ref.getResultSetColumnName( );
					if ( names.contains( name ) )
						continue;
					names.add( name );
					// A level binding maps to its category column. Any other name gets a plain
					// ColumnMeta of that name with ANY_TYPE, so data["total"] refers to a column
					// named total.
					referred.add( levelBindings.containsKey( name ) ? levelBindings.get( name )
							: new ColumnMeta( name, DataType.ANY_TYPE ) );
				}
			}
			catch ( BirtException e )
			{
				throw DataException.wrap( e );
			}
			ColumnMeta formula = new ColumnMeta( binding.getBindingName( ),
					binding.getDataType( ),
					new CubeFormula( binding.getBindingName( ), binding.getDataType( ), text, names, referred, scope ) );
			query.addFormula( formula );
			fetcher.addValueGetter( binding.getBindingName( ), new MDCursorFormualAggregationValueGetter( formula ) );
		}
		// dataSetRow[level] in scripts reads the level's member under the level's name
		for ( String category : categories )
		{
			IColumnMeta column = categoryColumns.get( category );
			boolean onX = xColumns != null && xColumns.contains( column );
			// Adds a getter under the category's own name only when no binding already uses that
			// name and the column is on one of the edges.
			if ( !fetcher.contains( category )
					&& ( onX || yColumns != null && yColumns.contains( column ) ) )
				fetcher.addValueGetter( category, new MDCursorDimensionValueGetter( column, onX ) );
		}
		this.valueFetcher = fetcher;
		return query;
	}

	private List<IColumnMeta> getEdgeColumns( int edgeType, Map<String, IColumnMeta> categoryColumns )
	{
		if ( cubeQuery.getEdge( edgeType ) == null )
			return null;
		List<IColumnMeta> columns = new ArrayList<IColumnMeta>( );
		for ( ILevelDefinition level : getLevels( edgeType ) )
			columns.add( categoryColumns.get( level.getName( ) ) );
		return columns;
	}

	private String getMeasureFunction( String measure )
	{
		for ( IMeasureDefinition m : (List<IMeasureDefinition>) cubeQuery.getMeasures( ) )
		{
			// Uses the first measure with this name and a non-null function; otherwise SUM.
			if ( m.getName( ).equals( measure ) && m.getAggrFunction( ) != null )
				return m.getAggrFunction( );
		}
		return "SUM";
	}

	public LinkedDataValueFetcher getBindingValueFetcher( )
	{
		// Null before the first getPreparedQuery call, and replaced on every later call.
		return this.valueFetcher;
	}

	public Map getAppContext( )
	{
		return this.appContext;
	}

	/**
	 * The categories of the cube's levels, row edge first, then column edge, then the levels the
	 * query refers to off the edges, then of its measures.
	 */
	public List<String> getCategoryColumns( )
	{
		return this.categories;
	}
}
