package com.obvivio.birt.data.linkeddatamodel.impl.mdquery;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryContext;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IEdgeCursor;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IMultiDimensionalCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IEdgeDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.MultiDimensionalQuery;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.CompareUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.eclipse.birt.data.engine.api.aggregation.Accumulator;
import org.eclipse.birt.data.engine.api.aggregation.AggregationManager;
import org.eclipse.birt.data.engine.api.aggregation.IAggrFunction;
import org.eclipse.birt.data.engine.core.DataException;

/**
 * The cursor of a multidimensional query, computed from its fact rows: each edge holds the sorted
 * distinct tuples of its columns (cut to the context's fetch limits), and each measure is
 * aggregated with BIRT's aggregation function of that name, per distinct tuple of the columns it
 * is aggregated on.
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

	public MultiDimensionalCursor( MultiDimensionalQuery query, ITabularCursor facts )
			throws LinkedDataModelException
	{
		LinkedDataModelQueryContext context = query.getContext( );
		xColumns = columnsOf( query.getXEdge( ) );
		yColumns = columnsOf( query.getYEdge( ) );
		List<IColumnMeta> factColumns = Arrays.asList( facts.getColumnMeta( ) );
		List<MultiDimensionalQuery.Measure> measures = query.getMeasures( );

		TreeSet<Object[]> xTuples = new TreeSet<Object[]>( TUPLE_ORDER );
		TreeSet<Object[]> yTuples = new TreeSet<Object[]>( TUPLE_ORDER );
		Map<String, Map<List<Object>, Accumulator>> accumulators = new HashMap<String, Map<List<Object>, Accumulator>>( );
		for ( MultiDimensionalQuery.Measure m : measures )
		{
			measureOn.put( m.getName( ), m.getAggregateOn( ) == null
					? concat( xColumns, yColumns ) : m.getAggregateOn( ) );
			accumulators.put( m.getName( ), new HashMap<List<Object>, Accumulator>( ) );
		}

		try
		{
			while ( facts.next( ) )
			{
				if ( context != null && context.isStopped( ) )
					throw new LinkedDataModelException( LinkedDataModelException.ErrorCode.IncorrectStatus,
							new Object[0] );
				xTuples.add( readTuple( facts, factColumns, xColumns ) );
				yTuples.add( readTuple( facts, factColumns, yColumns ) );
				for ( MultiDimensionalQuery.Measure m : measures )
				{
					List<Object> key = Arrays.asList( readTuple( facts,
							factColumns,
							measureOn.get( m.getName( ) ) ) );
					Accumulator acc = accumulators.get( m.getName( ) ).get( key );
					if ( acc == null )
					{
						acc = getFunction( m.getFunction( ) ).newAccumulator( );
						acc.start( );
						accumulators.get( m.getName( ) ).put( key, acc );
					}
					acc.onRow( new Object[]{
						m.getColumn( ) == null ? null
								: facts.getValue( factColumns.indexOf( m.getColumn( ) ) )
					} );
				}
			}
			for ( Map.Entry<String, Map<List<Object>, Accumulator>> e : accumulators.entrySet( ) )
			{
				Map<List<Object>, Object> values = new HashMap<List<Object>, Object>( );
				for ( Map.Entry<List<Object>, Accumulator> cell : e.getValue( ).entrySet( ) )
				{
					cell.getValue( ).finish( );
					values.put( cell.getKey( ), cell.getValue( ).getValue( ) );
				}
				cells.put( e.getKey( ), values );
			}
		}
		catch ( DataException e )
		{
			throw LinkedDataModelException.wrap( e );
		}
		finally
		{
			facts.close( );
		}

		if ( query.getXEdge( ) != null )
			xEdge = new EdgeCursor( xColumns, limit( xTuples, context == null ? -1
					: context.getMaxXColumns( ) ) );
		if ( query.getYEdge( ) != null )
			yEdge = new EdgeCursor( yColumns, limit( yTuples, context == null ? -1
					: context.getMaxYColumns( ) ) );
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

	private static Object[] readTuple( ITabularCursor facts, List<IColumnMeta> factColumns,
			List<IColumnMeta> columns ) throws LinkedDataModelException
	{
		Object[] tuple = new Object[columns.size( )];
		for ( int i = 0; i < tuple.length; i++ )
			tuple[i] = facts.getValue( factColumns.indexOf( columns.get( i ) ) );
		return tuple;
	}

	private static IAggrFunction getFunction( String name ) throws DataException
	{
		IAggrFunction function = AggregationManager.getInstance( ).getAggregation( name );
		if ( function == null )
			throw new DataException( "data.engine.invalidAggrFunc", name );
		return function;
	}

	private static List<Object[]> limit( TreeSet<Object[]> tuples, int max )
	{
		List<Object[]> list = new ArrayList<Object[]>( tuples );
		if ( max > 0 && list.size( ) > max )
			return new ArrayList<Object[]>( list.subList( 0, max ) );
		return list;
	}

	private static final Comparator<Object[]> TUPLE_ORDER = new Comparator<Object[]>( ) {

		public int compare( Object[] a, Object[] b )
		{
			for ( int i = 0; i < a.length; i++ )
			{
				int c = CompareUtil.compareObject( a[i], b[i] );
				if ( c != 0 )
					return c;
			}
			return 0;
		}
	};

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
