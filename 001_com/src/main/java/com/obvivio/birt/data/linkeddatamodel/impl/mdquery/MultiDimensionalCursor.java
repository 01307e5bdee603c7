package com.obvivio.birt.data.linkeddatamodel.impl.mdquery;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryContext;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IEdgeCursor;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IMultiDimensionalCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IEdgeDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.MultiDimensionalQuery;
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
import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.eclipse.birt.data.engine.olap.api.query.IDimensionDefinition;
import org.eclipse.birt.data.engine.olap.api.query.ILevelDefinition;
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
 * virtual cube over them: the cube query's dimensions, levels and measures are the fact columns
 * of their categories, and its filters apply. Each edge holds the distinct member tuples of its
 * columns that pass the filters, in member order (cut to the context's fetch limits), and each
 * measure is aggregated with BIRT's aggregation function of that name, per distinct tuple of the
 * columns it is aggregated on.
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
					query.getCategoryColumns( ),
					new LinkedDataResultIterator( facts ) );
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

			// one aggregation per measure, then the members of each edge
			List<AggregationDefinition> aggregations = new ArrayList<AggregationDefinition>( );
			for ( MultiDimensionalQuery.Measure m : measures )
			{
				List<IColumnMeta> on = m.getAggregateOn( ) == null ? concat( yColumns, xColumns )
						: m.getAggregateOn( );
				measureOn.put( m.getName( ), on );
				aggregations.add( new AggregationDefinition( toLevels( on ),
						new int[on.size( )],
						new AggregationFunctionDefinition[]{
							new AggregationFunctionDefinition( m.getName( ),
									m.getColumn( ) == null ? null : measureNames.get( m.getColumn( ) ),
									m.getFunction( ) )
						} ) );
			}
			if ( query.getXEdge( ) != null )
				aggregations.add( new AggregationDefinition( toLevels( xColumns ), sortTypes( xColumns, executor ), null ) );
			if ( query.getYEdge( ) != null )
				aggregations.add( new AggregationDefinition( toLevels( yColumns ), sortTypes( yColumns, executor ), null ) );
			IAggregationResultSet[] results = helper.execute( aggregations.toArray( new AggregationDefinition[aggregations.size( )] ),
					executor.getSession( ).getStopSign( ) );

			for ( int i = 0; i < measures.size( ); i++ )
			{
				Map<List<Object>, Object> values = new HashMap<List<Object>, Object>( );
				for ( int row = 0; row < results[i].length( ); row++ )
				{
					results[i].seek( row );
					values.put( Arrays.asList( readTuple( results[i] ) ), results[i].getAggregationValue( 0 ) );
				}
				cells.put( measures.get( i ).getName( ), values );
			}
			int next = measures.size( );
			if ( query.getXEdge( ) != null )
				xEdge = new EdgeCursor( xColumns, limit( results[next++], context == null ? -1
						: context.getMaxXColumns( ) ) );
			if ( query.getYEdge( ) != null )
				yEdge = new EdgeCursor( yColumns, limit( results[next], context == null ? -1
						: context.getMaxYColumns( ) ) );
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
	}

	/**
	 * The virtual cube of the cube query's dimensions on its edges, each level keyed by the fact
	 * column of its category, and of its measures.
	 */
	private VirtualCube createCube( ICubeQueryDefinition cubeQuery,
			Map<String, IColumnMeta> categoryColumns, LinkedDataResultIterator facts )
			throws BirtException, IOException
	{
		List<IColumnMeta> factColumns = Arrays.asList( facts.getColumns( ) );
		List<IDimension> dimensions = new ArrayList<IDimension>( );
		List<int[][]> levelIndex = new ArrayList<int[][]>( );
		for ( int edgeType : new int[]{ ICubeQueryDefinition.ROW_EDGE, ICubeQueryDefinition.COLUMN_EDGE } )
		{
			org.eclipse.birt.data.engine.olap.api.query.IEdgeDefinition edge = cubeQuery.getEdge( edgeType );
			if ( edge == null )
				continue;
			for ( IDimensionDefinition dim : edge.getDimensions( ) )
			{
				List<ILevelDefinition> levelDefns = dim.getHierarchy( ).get( 0 ).getLevels( );
				ILevel[] cubeLevels = new ILevel[levelDefns.size( )];
				int[][] keys = new int[cubeLevels.length][];
				for ( int i = 0; i < cubeLevels.length; i++ )
				{
					String name = levelDefns.get( i ).getName( );
					IColumnMeta column = categoryColumns.get( name );
					cubeLevels[i] = new Level( null,
							new LevelDefinition( name, new String[]{ name }, new String[0] ),
							new int[]{ column.getDataType( ) },
							new int[0],
							0,
							null );
					keys[i] = new int[]{ factColumns.indexOf( column ) };
					levels.put( column, new DimLevel( dim.getName( ), name ) );
				}
				dimensions.add( new VirtualDimension( dim.getName( ),
						new VirtualHierarchy( dim.getHierarchy( ).get( 0 ).getName( ), cubeLevels ),
						false ) );
				levelIndex.add( keys );
			}
		}
		List<IMeasureDefinition> measureDefns = cubeQuery.getMeasures( );
		MeasureInfo[] measureInfo = new MeasureInfo[measureDefns.size( )];
		int[] measureIndex = new int[measureInfo.length];
		for ( int i = 0; i < measureInfo.length; i++ )
		{
			String name = measureDefns.get( i ).getName( );
			IColumnMeta column = categoryColumns.get( name );
			measureInfo[i] = new MeasureInfo( name, column.getDataType( ) );
			measureIndex[i] = factColumns.indexOf( column );
			measureNames.put( column, name );
		}
		int[][][] attributeIndex = new int[levelIndex.size( )][][];
		for ( int i = 0; i < attributeIndex.length; i++ )
			attributeIndex[i] = new int[levelIndex.get( i ).length][0];
		return new VirtualCube( cubeQuery.getName( ),
				facts,
				dimensions.toArray( new IDimension[dimensions.size( )] ),
				levelIndex.toArray( new int[levelIndex.size( )][][] ),
				attributeIndex,
				measureInfo,
				measureIndex );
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
	 * when an edge it needs is off its tuples or the cell has no rows.
	 */
	public Object getValue( String name ) throws LinkedDataModelException
	{
		List<IColumnMeta> on = measureOn.get( name );
		if ( on == null )
			return null;
		Object[] x = xEdge == null ? null : xEdge.getCurrentTuple( );
		Object[] y = yEdge == null ? null : yEdge.getCurrentTuple( );
		List<Object> key = new ArrayList<Object>( );
		for ( IColumnMeta c : on )
		{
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
		return cells.get( name ).get( key );
	}
}
