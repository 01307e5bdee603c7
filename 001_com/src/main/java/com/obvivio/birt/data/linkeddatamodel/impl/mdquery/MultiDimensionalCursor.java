package com.obvivio.birt.data.linkeddatamodel.impl.mdquery;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSetDataDictionary;
import com.obvivio.birt.data.linkeddatamodel.api.IFormula;
import com.obvivio.birt.data.linkeddatamodel.api.IValueGetter;
import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryContext;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IEdgeCursor;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IMultiDimensionalCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IEdgeDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.MultiDimensionalQuery;
import com.obvivio.birt.data.linkeddatamodel.service.DataSetDataDictionary;
import com.obvivio.birt.data.linkeddatamodel.service.LinkedDataResultIterator;
import com.obvivio.birt.data.linkeddatamodel.service.cube.VirtualCube;
import com.obvivio.birt.data.linkeddatamodel.service.cube.VirtualCubeQueryExecutorHelper;
import com.obvivio.birt.data.linkeddatamodel.service.cube.VirtualDimension;
import com.obvivio.birt.data.linkeddatamodel.service.cube.VirtualHierarchy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.executor.ResultClass;
import org.eclipse.birt.data.engine.executor.ResultFieldMetadata;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.eclipse.birt.data.engine.olap.api.query.IMeasureDefinition;
import org.eclipse.birt.data.engine.olap.data.api.DimLevel;
import org.eclipse.birt.data.engine.olap.data.api.IAggregationResultSet;
import org.eclipse.birt.data.engine.olap.data.api.ILevel;
import org.eclipse.birt.data.engine.olap.data.api.MeasureInfo;
import org.eclipse.birt.data.engine.olap.data.api.cube.IDimension;
import org.eclipse.birt.data.engine.olap.data.impl.AggregationDefinition;
import org.eclipse.birt.data.engine.olap.data.impl.AggregationFunctionDefinition;
import org.eclipse.birt.data.engine.olap.data.impl.dimension.Level;
import org.eclipse.birt.data.engine.olap.data.impl.dimension.LevelDefinition;
import org.eclipse.birt.data.engine.olap.impl.query.CubeQueryExecutor;
import org.eclipse.birt.data.engine.olap.query.view.CubeQueryDefinitionUtil;
import org.eclipse.birt.data.engine.olap.query.view.QueryExecutorUtil;

/**
 * The cursor of a multidimensional query, computed from its fact rows by BIRT's cube engine on a
 * virtual cube over them: the cube's levels and measures are the fact columns of their
 * categories, and the cube query's filters and sorts apply. Each edge holds the distinct member
 * tuples of its columns that pass the filters, in the sorts' order (cut to the context's fetch
 * limits), and each measure is aggregated with BIRT's aggregation function of that name, per
 * distinct tuple of the columns it is aggregated on; each formula is computed per cell.
 */
public class MultiDimensionalCursor implements IMultiDimensionalCursor
{
	private EdgeCursor xEdge;
	private EdgeCursor yEdge;
	private List<IColumnMeta> xColumns;
	private List<IColumnMeta> yColumns;
	// measure name -> its columns -> cell key -> value
	private Map<String, List<IColumnMeta>> measureOn = new HashMap<String, List<IColumnMeta>>( );
	private Map<String, Map<List<Object>, Object>> cells = new HashMap<String, Map<List<Object>, Object>>( );
	// the cube level or measure of each fact column
	private Map<IColumnMeta, DimLevel> levels = new HashMap<IColumnMeta, DimLevel>( );
	private Map<IColumnMeta, String> measureNames = new HashMap<IColumnMeta, String>( );
	private Map<String, IFormula> formulas = new HashMap<String, IFormula>( );

	public MultiDimensionalCursor( MultiDimensionalQuery query, ITabularCursor facts )
			throws LinkedDataModelException
	{
		LinkedDataModelQueryContext context = query.getContext( );
		xColumns = columnsOf( query.getXEdge( ) );
		yColumns = columnsOf( query.getYEdge( ) );
		List<MultiDimensionalQuery.Measure> measures = query.getMeasures( );
		CubeQueryExecutor executor = query.getCubeQueryExecutor( );
		try
		{
			VirtualCube cube = createCube( executor.getCubeQueryDefinition( ),
					query.getLevels( ),
					query.getCategoryColumns( ),
					facts );
			VirtualCubeQueryExecutorHelper helper = new VirtualCubeQueryExecutorHelper( cube,
					executor.getComputedMeasureHelper( ),
					null );
			helper.addJSFilter( executor.getDimensionFilterEvalHelpers( ) );
			helper.addSimpleLevelFilter( executor.getdimensionSimpleFilter( ) );
			helper.addAggrMeasureFilter( executor.getMeasureFilterEvalHelpers( ) );
			helper.addMeasureFilter( executor.getFacttableBasedFilterHelpers( ) );
			helper.setCubeQueryExecutor( executor );
			QueryExecutorUtil.populateAggregationSort( executor, helper, ICubeQueryDefinition.COLUMN_EDGE );
			QueryExecutorUtil.populateAggregationSort( executor, helper, ICubeQueryDefinition.ROW_EDGE );

			// one aggregation per list of levels with the measures aggregated on it, as BIRT's cube
			// engine has them (its top/bottom N filters rank each aggregation on the filter's
			// levels), then the members of each edge
			List<List<IColumnMeta>> aggregationOn = new ArrayList<List<IColumnMeta>>( );
			List<List<AggregationFunctionDefinition>> functions = new ArrayList<List<AggregationFunctionDefinition>>( );
			for ( MultiDimensionalQuery.Measure m : measures )
			{
				// Without an aggregate-on list a measure is aggregated on every y column and then
				// every x column. Cell keys follow this order.
				List<IColumnMeta> on = m.getAggregateOn( ) == null ? concat( yColumns, xColumns )
						: m.getAggregateOn( );
				measureOn.put( m.getName( ), on );
				// List equality compares the columns element by element, so measures on equal
				// column lists share one aggregation, and indexOf finds it.
				if ( !aggregationOn.contains( on ) )
				{
					aggregationOn.add( on );
					functions.add( new ArrayList<AggregationFunctionDefinition>( ) );
				}
				functions.get( aggregationOn.indexOf( on ) ).add( new AggregationFunctionDefinition( m.getName( ),
						m.getColumn( ) == null ? null : measureNames.get( m.getColumn( ) ),
						m.getFunction( ) ) );
			}
			List<AggregationDefinition> aggregations = new ArrayList<AggregationDefinition>( );
			for ( int i = 0; i < aggregationOn.size( ); i++ )
				aggregations.add( new AggregationDefinition( toLevels( aggregationOn.get( i ) ),
						new int[aggregationOn.get( i ).size( )],
						functions.get( i ).toArray( new AggregationFunctionDefinition[functions.get( i ).size( )] ) ) );
			// Edge aggregations come after the measure ones, x before y. The results are read back
			// by this index below.
			if ( query.getXEdge( ) != null )
				aggregations.add( new AggregationDefinition( toLevels( xColumns ),
						sortTypes( xColumns, executor ),
						null ) );
			if ( query.getYEdge( ) != null )
				aggregations.add( new AggregationDefinition( toLevels( yColumns ),
						sortTypes( yColumns, executor ),
						null ) );
			IAggregationResultSet[] results = helper.execute( aggregations.toArray( new AggregationDefinition[aggregations.size( )] ),
					executor.getSession( )
							.getStopSign( ) );

			for ( int i = 0; i < aggregationOn.size( ); i++ )
			{
				for ( AggregationFunctionDefinition function : functions.get( i ) )
					cells.put( function.getName( ), new HashMap<List<Object>, Object>( ) );
				for ( int row = 0; row < results[i].length( ); row++ )
				{
					results[i].seek( row );
					for ( int f = 0; f < functions.get( i ).size( ); f++ )
						cells.get( functions.get( i ).get( f ).getName( ) ).put( Arrays.asList( readTuple( results[i] ) ),
								results[i].getAggregationValue( f ) );
				}
			}
			int next = aggregationOn.size( );
			if ( query.getXEdge( ) != null )
				xEdge = new EdgeCursor( xColumns, limit( results[next++], context == null ? -1
						: context.getMaxXColumns( ) ) );
			if ( query.getYEdge( ) != null )
				yEdge = new EdgeCursor( yColumns, limit( results[next], context == null ? -1
						: context.getMaxYColumns( ) ) );
			// Closed only when execution succeeds. The fact cursor is closed in every case by the
			// finally block.
			helper.close( );
		}
		catch ( IOException e )
		{
			throw new LinkedDataModelException( e );
		}
		catch ( BirtException e )
		{
			throw LinkedDataModelException.wrap( e );
		}
		finally
		{
			facts.close( );
		}
		// Formulas are bound after the edges exist. Their value getters read the current tuples
		// when evaluated, not now.
		for ( ColumnMeta column : query.getFormulas( ) )
		{
			IFormula formula = column.getFormula( );
			for ( IColumnMeta referred : formula.getReferredColumn( ) )
				formula.setValueGetter( referred, new CellValueGetter( referred ) );
			formulas.put( column.getName( ), formula );
		}
	}

	/**
	 * The member of an edge column in the current tuple of its edge, or the value of the measure or
	 * formula of the column's name at the current cell.
	 */
	private class CellValueGetter implements IValueGetter
	{
		private IColumnMeta column;

		CellValueGetter( IColumnMeta column )
		{
			this.column = column;
		}

		public Object get( ) throws LinkedDataModelException
		{
			// Edge columns are checked before names, so an edge column whose name is also a
			// measure reads its member. With no edge its column list is empty and that edge is
			// never touched.
			int i = xColumns.indexOf( column );
			if ( i >= 0 )
				return xEdge.getCurrentTuple( ) == null ? null : xEdge.getCurrentTuple( )[i];
			i = yColumns.indexOf( column );
			if ( i >= 0 )
				return yEdge.getCurrentTuple( ) == null ? null : yEdge.getCurrentTuple( )[i];
			// This may evaluate another formula or a measure at the current cell.
			return getValue( column.getName( ) );
		}
	}

	/**
	 * The virtual cube of the cube's levels, one dimension per dimension name with its levels in
	 * their order, each level keyed by the fact column of its category, and of the cube query's
	 * measures.
	 */
	private VirtualCube createCube( ICubeQueryDefinition cubeQuery, List<DimLevel> cubeLevels,
			Map<String, IColumnMeta> categoryColumns, ITabularCursor facts )
			throws BirtException, IOException
	{
		List<IColumnMeta> factColumns = Arrays.asList( facts.getColumnMeta( ) );
		// Insertion order keeps dimensions in the order of their first level, and levels in the
		// order given.
		Map<String, List<DimLevel>> dimensionLevels = new LinkedHashMap<String, List<DimLevel>>( );
		for ( DimLevel level : cubeLevels )
		{
			if ( !dimensionLevels.containsKey( level.getDimensionName( ) ) )
				dimensionLevels.put( level.getDimensionName( ), new ArrayList<DimLevel>( ) );
			dimensionLevels.get( level.getDimensionName( ) ).add( level );
		}
		List<IDimension> dimensions = new ArrayList<IDimension>( );
		List<int[][]> levelIndex = new ArrayList<int[][]>( );
		for ( Map.Entry<String, List<DimLevel>> dim : dimensionLevels.entrySet( ) )
		{
			ILevel[] dimLevels = new ILevel[dim.getValue( ).size( )];
			int[][] keys = new int[dimLevels.length][];
			for ( int i = 0; i < dimLevels.length; i++ )
			{
				String name = dim.getValue( ).get( i ).getLevelName( );
				// Every level name must have a category column; otherwise this fails on
				// column.getDataType.
				IColumnMeta column = categoryColumns.get( name );
				dimLevels[i] = new Level( null,
						new LevelDefinition( name, new String[]{ name }, new String[0] ),
						new int[]{ column.getDataType( ) },
						new int[0],
						0,
						null );
				// A level is keyed by the position of its category column among the fact columns.
				keys[i] = new int[]{ factColumns.indexOf( column ) };
				// Filled for toLevels and sortTypes, which can only resolve columns that are cube
				// levels.
				levels.put( column, dim.getValue( ).get( i ) );
			}
			dimensions.add( new VirtualDimension( dim.getKey( ),
					new VirtualHierarchy( dim.getKey( ), dimLevels ),
					false ) );
			levelIndex.add( keys );
		}
		List<IMeasureDefinition> measureDefns = cubeQuery.getMeasures( );
		MeasureInfo[] measureInfo = new MeasureInfo[measureDefns.size( )];
		int[] measureIndex = new int[measureInfo.length];
		for ( int i = 0; i < measureInfo.length; i++ )
		{
			String name = measureDefns.get( i ).getName( );
			// Every cube query measure must also have a category column.
			IColumnMeta column = categoryColumns.get( name );
			measureInfo[i] = new MeasureInfo( name, column.getDataType( ) );
			measureIndex[i] = factColumns.indexOf( column );
			measureNames.put( column, name );
		}
		int[][][] attributeIndex = new int[levelIndex.size( )][][];
		for ( int i = 0; i < attributeIndex.length; i++ )
			attributeIndex[i] = new int[levelIndex.get( i ).length][0];
		return new VirtualCube( cubeQuery.getName( ),
				new FactTable( facts ),
				dimensions.toArray( new IDimension[dimensions.size( )] ),
				levelIndex.toArray( new int[levelIndex.size( )][][] ),
				attributeIndex,
				measureInfo,
				measureIndex );
	}

	/**
	 * The fact rows with each column keyed by the codes of a dictionary of its distinct values in
	 * the rows, the codes the virtual cube keys its members by: the rows' own columns may be
	 * computed, or read back from a report document, with no data mart dictionary behind them.
	 */
	public static class FactTable extends LinkedDataResultIterator
	{
		private IColumnMeta[] columns;
		private DataSetDataDictionary dictionary;

		public FactTable( ITabularCursor facts ) throws BirtException
		{
			super( facts );
			IColumnMeta[] factColumns = super.getColumns( );
			List<ResultFieldMetadata> fields = new ArrayList<ResultFieldMetadata>( );
			List<TreeSet<Object>> values = new ArrayList<TreeSet<Object>>( );
			for ( int i = 0; i < factColumns.length; i++ )
			{
				fields.add( new ResultFieldMetadata( i + 1, factColumns[i].getName( ), factColumns[i].getName( ),
						DataType.getClass( factColumns[i].getDataType( ) ), null, false ) );
				values.add( new TreeSet<Object>( ) );
			}
			// The first pass collects each column's distinct non-null values. A TreeSet sorts
			// them, so codes follow natural order, and a column's values must be mutually
			// comparable.
			while ( next( ) )
			{
				for ( int i = 0; i < factColumns.length; i++ )
				{
					if ( getValue( i ) != null )
						values.get( i ).add( getValue( i ) );
				}
			}
			// Rewinds so the cube reads the rows again from the start.
			reset( );
			dictionary = new DataSetDataDictionary( new ResultClass( fields ) );
			int[] order = new int[factColumns.length];
			for ( int i = 0; i < factColumns.length; i++ )
			{
				dictionary.addColumnDictionary( values.get( i ).toArray( ) );
				order[i] = i;
			}
			dictionary.setOrderByDistinctValueCount( order );
			IDataSet dataSet = new IDataSet( ) {

				public String getName( )
				{
					return "facts";
				}

				public IDataSetDataDictionary getDictionary( )
				{
					return dictionary;
				}
			};
			columns = new IColumnMeta[factColumns.length];
			for ( int i = 0; i < columns.length; i++ )
				columns[i] = new ColumnMeta( dataSet, factColumns[i].getName( ), factColumns[i].getDataType( ), i,
						IColumnMeta.ColumnDecorator.NONE );
		}

		public IColumnMeta[] getColumns( )
		{
			return columns;
		}

		public int getECode( int columnPosition ) throws DataException
		{
			// The value must be Comparable to be looked up in the column's dictionary.
			return dictionary.getColumnEcode( columnPosition, (Comparable) getValue( columnPosition ) );
		}
	}

	private DimLevel[] toLevels( List<IColumnMeta> columns )
	{
		DimLevel[] result = new DimLevel[columns.size( )];
		for ( int i = 0; i < result.length; i++ )
			result[i] = levels.get( columns.get( i ) );
		return result;
	}

	/**
	 * The direction the cube query sorts each level's members in.
	 */
	private int[] sortTypes( List<IColumnMeta> columns, CubeQueryExecutor executor )
			throws DataException
	{
		int[] sortTypes = new int[columns.size( )];
		for ( int i = 0; i < sortTypes.length; i++ )
			sortTypes[i] = CubeQueryDefinitionUtil.getSortDirection( levels.get( columns.get( i ) ),
					executor.getCubeQueryDefinition( ) );
		return sortTypes;
	}

	private static List<IColumnMeta> columnsOf( IEdgeDefinition edge )
			throws LinkedDataModelException
	{
		return edge == null ? Collections.<IColumnMeta> emptyList( ) : edge.getGroupColumns( );
	}

	private static List<IColumnMeta> concat( List<IColumnMeta> a, List<IColumnMeta> b )
	{
		List<IColumnMeta> all = new ArrayList<IColumnMeta>( a );
		all.addAll( b );
		return all;
	}

	/**
	 * The level members of the current row of an aggregation result.
	 */
	private static Object[] readTuple( IAggregationResultSet result )
	{
		Object[] tuple = new Object[result.getLevelCount( )];
		for ( int i = 0; i < tuple.length; i++ )
			tuple[i] = result.getLevelKeyValue( i )[0];
		return tuple;
	}

	private static List<Object[]> limit( IAggregationResultSet members, int max ) throws IOException
	{
		List<Object[]> list = new ArrayList<Object[]>( );
		// A max of 0 or less means no limit.
		for ( int row = 0; row < members.length( ) && ( max <= 0 || row < max ); row++ )
		{
			members.seek( row );
			list.add( readTuple( members ) );
		}
		return list;
	}

	public IEdgeCursor getXEdge( )
	{
		return this.xEdge;
	}

	public IEdgeCursor getYEdge( )
	{
		return this.yEdge;
	}

	/**
	 * The measure's value for the members of the current x and y tuples it is aggregated on; null
	 * when an edge it needs is off its tuples or the cell has no rows. A formula's value is
	 * computed from the values of the columns it refers to at the current x and y tuples.
	 */
	public Object getValue( String name ) throws LinkedDataModelException
	{
		IFormula formula = formulas.get( name );
		if ( formula != null )
			return formula.evaluate( );
		// A name that is neither a formula nor a measure has no value.
		List<IColumnMeta> on = measureOn.get( name );
		if ( on == null )
			return null;
		Object[] x = xEdge == null ? null : xEdge.getCurrentTuple( );
		Object[] y = yEdge == null ? null : yEdge.getCurrentTuple( );
		List<Object> key = new ArrayList<Object>( );
		for ( IColumnMeta c : on )
		{
			// The key is built in the measure's column order. For example, with y columns [a] and
			// x columns [b, c], a measure on [a, c] gets key [y[0], x[1]]. A column on neither
			// edge gives null.
			int i = xColumns.indexOf( c );
			if ( i >= 0 )
			{
				if ( x == null )
					return null;
				key.add( x[i] );
				continue;
			}
			i = yColumns.indexOf( c );
			if ( i < 0 || y == null )
				return null;
			key.add( y[i] );
		}
		// A tuple with no fact rows has no entry, so the result is null.
		return cells.get( name ).get( key );
	}
}
