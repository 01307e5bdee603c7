package com.obvivio.birt.data.linkeddatamodel.service.cube.cursor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.EdgeDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.ILinkedDataModelCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.MultiDimensionalQuery;
import com.obvivio.birt.data.linkeddatamodel.impl.mdquery.MultiDimensionalCursor;
import com.obvivio.birt.data.linkeddatamodel.service.LinkedDataValueFetcher;
import com.obvivio.birt.data.linkeddatamodel.service.MDCursorAggregationValueGetter;
import com.obvivio.birt.data.linkeddatamodel.service.MDCursorDimensionValueGetter;

import java.util.Arrays;

import javax.olap.cursor.CubeCursor;
import javax.olap.cursor.DimensionCursor;
import javax.olap.cursor.EdgeCursor;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.core.framework.PlatformConfig;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The cube cursor of a multidimensional query over fact rows (region, city, year, amount): edge
 * and member navigation, spans, an empty result, a level binding off the edges.
 */
public class MDCursorTest
{
	private static final IColumnMeta REGION = new ColumnMeta( null, "region", DataType.STRING_TYPE, 0, IColumnMeta.ColumnDecorator.NONE );
	private static final IColumnMeta CITY = new ColumnMeta( null, "city", DataType.STRING_TYPE, 1, IColumnMeta.ColumnDecorator.NONE );
	private static final IColumnMeta YEAR = new ColumnMeta( null, "year", DataType.INTEGER_TYPE, 2, IColumnMeta.ColumnDecorator.NONE );
	private static final IColumnMeta AMOUNT = new ColumnMeta( null, "amount", DataType.DOUBLE_TYPE, 3, IColumnMeta.ColumnDecorator.NONE );

	private static final Object[][] FACTS = {
			{ "West", "Reno", 2016, 10.0 },
			{ "East", "Boston", 2015, 5.0 },
			{ "West", "Reno", 2015, 7.0 },
			{ "East", "Albany", 2016, 1.0 },
			{ "West", "Provo", 2016, 2.0 },
			{ "East", "Boston", 2016, 4.0 },
			{ "East", "Boston", 2016, 6.0 },
	};

	@BeforeClass
	public static void startPlatform( ) throws Exception
	{
		Platform.startup( new PlatformConfig( ) );
	}

	/**
	 * The fact rows as a tabular cursor gives them: region, city, year, amount.
	 */
	private static ITabularCursor facts( final Object[][] rows )
	{
		return new ITabularCursor( ) {

			private int row = -1;

			public IColumnMeta[] getColumnMeta( )
			{
				return new IColumnMeta[]{ REGION, CITY, YEAR, AMOUNT };
			}

			public Object getValue( int position )
			{
				return rows[row][position];
			}

			public boolean next( )
			{
				return ++row < rows.length;
			}

			public Object getAggregationValue( String aggrName )
			{
				return null;
			}

			public void reset( )
			{
				row = -1;
			}

			public void close( )
			{
			}

			public int getStartingGroupLevel( )
			{
				return 0;
			}

			public int getEndingGroupLevel( )
			{
				return 0;
			}

			public ILinkedDataModelCursor getSubqueryCursor( String name )
			{
				return null;
			}
		};
	}

	/**
	 * Region and city on the rows, year on the columns; the sum of amounts per cell.
	 */
	private static CubeCursor cube( Object[][] rows ) throws Exception
	{
		MultiDimensionalQuery query = new MultiDimensionalQuery( null,
				new EdgeDefinition( Arrays.asList( YEAR ) ),
				new EdgeDefinition( Arrays.asList( REGION, CITY ) ) );
		query.addMeasure( "total", "SUM", AMOUNT, null );
		LinkedDataValueFetcher fetcher = new LinkedDataValueFetcher( );
		fetcher.addValueGetter( "region", new MDCursorDimensionValueGetter( REGION, false ) );
		fetcher.addValueGetter( "city", new MDCursorDimensionValueGetter( CITY, false ) );
		fetcher.addValueGetter( "year", new MDCursorDimensionValueGetter( YEAR, true ) );
		fetcher.addValueGetter( "total", new MDCursorAggregationValueGetter( query.getMeasures( ).get( 0 ), DataType.DOUBLE_TYPE ) );
		return CursorFactory.createCubeCursor( new MultiDimensionalCursor( query, facts( rows ) ), fetcher );
	}

	@Test
	public void edgeNavigationAndSpans( ) throws Exception
	{
		EdgeCursor rows = (EdgeCursor) cube( FACTS ).getOrdinateEdge( ).get( 1 );
		DimensionCursor region = (DimensionCursor) rows.getDimensionCursor( ).get( 0 );
		DimensionCursor city = (DimensionCursor) rows.getDimensionCursor( ).get( 1 );
		assertTrue( rows.isBeforeFirst( ) );
		assertTrue( rows.last( ) );
		assertEquals( 3, rows.getPosition( ) );
		assertTrue( rows.isLast( ) );
		assertFalse( rows.next( ) );
		assertTrue( rows.isAfterLast( ) );
		assertTrue( rows.first( ) );
		assertTrue( rows.relative( 2 ) );
		assertEquals( "West", region.getObject( "region" ) );
		assertFalse( rows.relative( 2 ) );
		assertEquals( 2, rows.getPosition( ) );
		rows.setPosition( 1 );
		// East spans the first two rows, Boston only its own
		assertEquals( 0, region.getEdgeStart( ) );
		assertEquals( 1, region.getEdgeEnd( ) );
		assertEquals( 1, city.getEdgeStart( ) );
		assertEquals( 1, city.getEdgeEnd( ) );
		assertEquals( 2, region.getExtent( ) );
		// the next region moves the edge to its first city
		assertTrue( region.next( ) );
		assertEquals( 2, rows.getPosition( ) );
		assertEquals( "Provo", city.getObject( "city" ) );
		assertFalse( region.next( ) );
		assertTrue( rows.previous( ) );
		assertEquals( "Boston", city.getObject( "city" ) );
	}

	@Test
	public void emptyResult( ) throws Exception
	{
		CubeCursor cursor = cube( new Object[0][] );
		EdgeCursor rows = (EdgeCursor) cursor.getOrdinateEdge( ).get( 1 );
		assertFalse( rows.first( ) );
		assertFalse( rows.next( ) );
		assertNull( cursor.getObject( "total" ) );
	}

	/**
	 * A level binding must be a level of its edge.
	 */
	@Test( expected = org.eclipse.birt.data.engine.core.DataException.class )
	public void levelThatIsNoEdgeColumnCannotBeBound( ) throws Exception
	{
		MultiDimensionalQuery query = new MultiDimensionalQuery( null, null,
				new EdgeDefinition( Arrays.asList( REGION ) ) );
		LinkedDataValueFetcher fetcher = new LinkedDataValueFetcher( );
		fetcher.addValueGetter( "city", new MDCursorDimensionValueGetter( CITY, false ) );
		CursorFactory.createCubeCursor( new MultiDimensionalCursor( query, facts( FACTS ) ), fetcher );
	}
}
