/*
 * Streams the cells of a cube cursor as flat rows for the table navigator, one value per column of
 * the CursorMetadata built from the same query. Each row is read by binding name after the cursor
 * moves to its next position. When optimizing is requested the cursor's own measure iteration
 * moves it; otherwise one or two edge cursors are walked like nested loops. Measures are read from
 * the last columns, and in edge mode positions whose measures are all null are skipped.
 */
package com.obvivio.birt.data.impl.service.navigate.cube;

import java.io.IOException;
import java.util.List;

import javax.olap.OLAPException;
import javax.olap.cursor.EdgeCursor;

import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.olap.api.ICubeCursor;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.eclipse.birt.data.engine.olap.cursor.CubeCursorImpl;

/**
 * Cube Navigation
 */
public class CursorNavigator extends TableNavigator
{

	/**
	 * Row buffer size handed to TableNavigator.
	 */
	private static final int BUFFER_SIZE = 500;
	private ICubeCursor cubeCursor;
	private List edges;
	private int measureCount;
	private boolean rowFirst;
	private boolean needOptimize;

	CursorNavigator( ICubeQueryDefinition cubeQueryDefinition, ICubeCursor cubeCursor,
			boolean rowFirst, boolean needOptimize) throws DataException
	{
		super( new CursorMetadata( cubeQueryDefinition, rowFirst ) ,BUFFER_SIZE);
		measureCount = cubeQueryDefinition.getMeasures( ).size( );
		this.cubeCursor = cubeCursor;
		// Ordinate edges are fetched once here; populateNextValueFromEdges moves these same cursor
		// objects.
		edges = cubeCursor.getOrdinateEdge();
		this.rowFirst = rowFirst;
		this.needOptimize = needOptimize;	
		
	}
	
	/**
	 * This method return column value in order: row dimension,column
	 * dimension ,measure
	 */
	protected Object[] populateNextValue( ) throws DataException
	{
		
		// Only the two CubeCursorImpl types checked here offer nextMeasure, so any other cursor
		// falls back to edge walking even when needOptimize is set. Rows from this path are never
		// skipped for being empty.
		if(needOptimize&&cubeCursor instanceof CubeCursorImpl)
		{
			try
			{
				if(!((CubeCursorImpl) cubeCursor).nextMeasure())
					return null;
			}
			catch ( IOException e )
			{
				throw new OLAPException(e.getLocalizedMessage());
			}
			return fetchValueFromCursor( false );
		}
		
		if(needOptimize&&cubeCursor instanceof org.eclipse.birt.data.engine.olap.impl.query.CubeCursorImpl)
		{
			try
			{
				if(!((org.eclipse.birt.data.engine.olap.impl.query.CubeCursorImpl) cubeCursor).nextMeasure())
					return null;
			}
			catch ( IOException e )
			{
				throw new OLAPException(e.getLocalizedMessage());
			}
			return fetchValueFromCursor( false );
		}
		
		return populateNextValueFromEdges();
	}
	
	private Object[] populateNextValueFromEdges( ) throws DataException
	{
		Object[] values = null;
		if ( edges.size( ) == 1 )
		{
			while ( ( (EdgeCursor) edges.get( 0 ) ).next( ) )
			{
				values = fetchValueFromCursor( true );
				if ( values != null )
					return values;
			}
		}
		else if ( rowFirst)
		{
			// The edge at index 1 is the outer loop and the edge at index 0 the inner one; the
			// else branch swaps them.
			while ( nextPosition( (EdgeCursor) edges.get( 1 ),
					(EdgeCursor) edges.get( 0 ) ) )
			{		
				values = fetchValueFromCursor( true );
				if ( values != null )
					return values;
			}
		}
		else
		{
			while ( nextPosition( (EdgeCursor) edges.get( 0 ),
					(EdgeCursor) edges.get( 1 ) ) )
			{				
				values = fetchValueFromCursor( true );
				if ( values != null )
					return values;
			}
		}
		return null;
	}
	
	
	/*
	 *Fetch an object from cubecursor; with skipEmpty, a position whose measures are all null gives
	 *null
	 */
	private Object[] fetchValueFromCursor( boolean skipEmpty ) throws DataException, OLAPException
	{
		// Assumes the measure bindings occupy the last measureCount columns. Measures are read
		// first so that an empty position can return before any dimension value is fetched; with
		// measureCount 0 nothing is skipped.
		Object[] values = new Object[tableMetadata.getColumnCount( )];
		
		boolean existMeasure = false;
		for ( int i = tableMetadata.getColumnCount( ) - measureCount; i < tableMetadata.getColumnCount( ); i++ )
		{
			values[i] = cubeCursor.getObject( tableMetadata.getColumnName( i ) );
			if(values[i]!=null)
				existMeasure = true;
		}
		if ( skipEmpty && measureCount > 0 && !existMeasure )
			return null;
		
		for ( int i = 0; i < tableMetadata.getColumnCount( ) - measureCount; i++ )
		{
			values[i] = cubeCursor.getObject( tableMetadata.getColumnName( i ) );
		}
		return values;
	}

	/**
	 * Moves two edges like an odometer. Example with an outer edge of 2 members and an inner edge
	 * of 3: successive calls give (1,1),(1,2),(1,3),(2,1),(2,2),(2,3) and then false once the
	 * outer edge runs out. The first call puts the outer edge on its first member before stepping
	 * the inner one.
	 */
	private boolean nextPosition( EdgeCursor firstEdge, EdgeCursor secondEdge )
			throws OLAPException
	{
		if ( firstEdge.isBeforeFirst( ) )
		{
			if ( !firstEdge.first( ) )
				return false;
		}
		if ( !secondEdge.next( ) )
		{
			// Advance the first edge and restart the second edge from its first member.
			if ( !firstEdge.next( ) )
				return false;
			// An inner edge that cannot move to a first member ends the walk.
			if ( !secondEdge.first( ) )
				return false;
		}
		return true;
	}
}
