package com.obvivio.birt.data.linkeddatamodel.service.cube.cursor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obvivio.birt.data.linkeddatamodel.example.LinkedDataCubeQueryExample;
import com.obvivio.birt.data.linkeddatamodel.service.cube.query.SalesCubeMart;

import javax.olap.cursor.CubeCursor;
import javax.olap.cursor.DimensionCursor;
import javax.olap.cursor.EdgeCursor;

import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.api.querydefn.ConditionalExpression;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.olap.api.query.CubeFilterDefinition;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.junit.Test;

/**
 * The cube cursor of the example's cube query (region and customer on the rows, year on the
 * columns): edge and member navigation, spans, an empty result, a level binding off the edges.
 */
public class MDCursorTest extends SalesCubeMart
{
	private static CubeCursor cube( ICubeQueryDefinition query ) throws Exception
	{
		return run( direct( ), query, "all,geo" ).getCubeCursor( );
	}

	/**
	 * The rows are East c3, North c0, North c2, South c1.
	 */
	@Test
	public void edgeNavigationAndSpans( ) throws Exception
	{
		EdgeCursor rows = (EdgeCursor) cube( LinkedDataCubeQueryExample.createQuery( ) ).getOrdinateEdge( ).get( 1 );
		DimensionCursor region = (DimensionCursor) rows.getDimensionCursor( ).get( 0 );
		DimensionCursor customer = (DimensionCursor) rows.getDimensionCursor( ).get( 1 );
		assertTrue( rows.isBeforeFirst( ) );
		assertTrue( rows.last( ) );
		// Positions count from 0. There are four rows, so the last is 3.
		assertEquals( 3, rows.getPosition( ) );
		assertTrue( rows.isLast( ) );
		assertFalse( rows.next( ) );
		assertTrue( rows.isAfterLast( ) );
		assertTrue( rows.first( ) );
		assertTrue( rows.relative( 2 ) );
		assertEquals( "North", region.getObject( "region" ) );
		// A move past the last row fails and leaves the position where it was.
		assertFalse( rows.relative( 2 ) );
		assertEquals( 2, rows.getPosition( ) );
		rows.setPosition( 1 );
		// North spans the second and third rows, c0 only its own; there are three regions
		assertEquals( 1, region.getEdgeStart( ) );
		assertEquals( 2, region.getEdgeEnd( ) );
		assertEquals( 1, customer.getEdgeStart( ) );
		assertEquals( 1, customer.getEdgeEnd( ) );
		assertEquals( 3, region.getExtent( ) );
		// the next region moves the edge to its first customer
		assertTrue( region.next( ) );
		assertEquals( 3, rows.getPosition( ) );
		assertEquals( "c1", customer.getObject( "customer" ) );
		// South is the last region.
		assertFalse( region.next( ) );
		// This goes back from South c1 to North c2.
		assertTrue( rows.previous( ) );
		assertEquals( "c2", customer.getObject( "customer" ) );
	}

	@Test
	public void emptyResult( ) throws Exception
	{
		ICubeQueryDefinition query = LinkedDataCubeQueryExample.createQuery( );
		query.addFilter( new CubeFilterDefinition( new ConditionalExpression( "dimension[\"customer\"][\"region\"]",
				IConditionalExpression.OP_EQ,
				"\"West\"" ) ) );
		CubeCursor cursor = cube( query );
		EdgeCursor rows = (EdgeCursor) cursor.getOrdinateEdge( ).get( 1 );
		// The West filter keeps no row, so there is nothing to move to.
		assertFalse( rows.first( ) );
		assertFalse( rows.next( ) );
		// With no cell, the total reads null.
		assertNull( cursor.getObject( "total" ) );
	}

	/**
	 * A level binding must be a level of an edge.
	 */
	@Test( expected = DataException.class )
	public void levelThatIsNoEdgeColumnCannotBeBound( ) throws Exception
	{
		ICubeQueryDefinition query = LinkedDataCubeQueryExample.createQuery( );
		// With the column edge emptied, year is on no edge while the query still binds it.
		query.getEdge( ICubeQueryDefinition.COLUMN_EDGE ).getDimensions( ).clear( );
		cube( query );
	}
}
