package com.obvivio.birt.data.linkeddatamodel.impl.mdquery;

import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IDimensionCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

/**
 * The cursor of one level of an edge. Its member is the one of the edge's current tuple; moving
 * it moves the edge to the first tuple of another member under the same outer members.
 */
class DimensionCursor implements IDimensionCursor
{
	private EdgeCursor edge;
	private IColumnMeta column;
	/**
	 * Index of this level's member in the edge's tuples; level - 1 is the outer level.
	 */
	private int level;

	DimensionCursor( EdgeCursor edge, IColumnMeta column, int level )
	{
		this.edge = edge;
		this.column = column;
		this.level = level;
	}

	private boolean onTuple( )
	{
		return edge.getCurrentTuple( ) != null;
	}

	public int getEdgeStart( )
	{
		return onTuple( ) ? edge.spanStart( edge.getPosition( ), level ) : -1;
	}

	public int getEdgeEnd( )
	{
		return onTuple( ) ? edge.spanEnd( edge.getPosition( ), level ) : -1;
	}

	/**
	 * The range of tuples sharing the outer levels' members with the current tuple.
	 */
	private int parentStart( )
	{
		return edge.spanStart( edge.getPosition( ), level - 1 );
	}

	private int parentEnd( )
	{
		return edge.spanEnd( edge.getPosition( ), level - 1 );
	}

	/**
	 * Members of this level in the tuples from start to end.
	 */
	private int countMembers( int start, int end )
	{
		int count = 0;
		// Jumps past one member's span per step. Spans 0-1, 2-4 and 5 within 0-5 give 3.
		for ( int p = start; p <= end; p = edge.spanEnd( p, level ) + 1 )
			count++;
		return count;
	}

	public int getExtent( )
	{
		if ( !onTuple( ) )
			return 0;
		return countMembers( parentStart( ), parentEnd( ) );
	}

	public int getPosition( )
	{
		if ( !onTuple( ) )
			return -1;
		// Members from the parent's start up to and including the current one, minus one.
		return countMembers( parentStart( ), edge.getPosition( ) ) - 1;
	}

	/**
	 * Moves the edge to the first tuple of the given member under the current outer members.
	 */
	public void setPosition( int position )
	{
		if ( !onTuple( ) )
			return;
		int p = parentStart( );
		int end = parentEnd( );
		// A position past the last member leaves the edge where it is.
		for ( int i = 0; i < position && p <= end; i++ )
			p = edge.spanEnd( p, level ) + 1;
		if ( p <= end )
			edge.setPosition( p );
	}

	public void close( )
	{
	}

	public IColumnMeta getDimColumn( )
	{
		return this.column;
	}

	/**
	 * index is not read; the value is this level's member in the current tuple.
	 */
	public Object getValue( int index )
	{
		Object[] tuple = edge.getCurrentTuple( );
		return tuple == null ? null : tuple[level];
	}

	public boolean next( )
	{
		// Off a tuple, next moves the edge itself.
		if ( !onTuple( ) )
			return edge.next( );
		int end = getEdgeEnd( );
		// Stops at the last member under the same outer members.
		if ( end >= parentEnd( ) )
			return false;
		edge.setPosition( end + 1 );
		return true;
	}

	public boolean previous( )
	{
		if ( !onTuple( ) )
			return false;
		int start = getEdgeStart( );
		if ( start <= parentStart( ) )
			return false;
		// Moves to the first tuple of the previous member.
		edge.setPosition( edge.spanStart( start - 1, level ) );
		return true;
	}

	public boolean first( )
	{
		if ( !onTuple( ) )
			return edge.first( );
		setPosition( 0 );
		return true;
	}

	public boolean last( )
	{
		// edge.last() runs only when off a tuple; then the cursor goes to the last member.
		if ( !onTuple( ) && !edge.last( ) )
			return false;
		setPosition( getExtent( ) - 1 );
		return true;
	}

	public boolean relative( int rows )
	{
		// getPosition gives -1 off a tuple, which onTuple then rejects.
		int target = getPosition( ) + rows;
		if ( !onTuple( ) || target < 0 || target >= getExtent( ) )
			return false;
		setPosition( target );
		return true;
	}

	public boolean isFirst( )
	{
		return onTuple( ) && getEdgeStart( ) == parentStart( );
	}

	public boolean isLast( )
	{
		return onTuple( ) && getEdgeEnd( ) == parentEnd( );
	}

	public void beforeFirst( )
	{
		edge.beforeFirst( );
	}

	public void afterLast( )
	{
		edge.afterLast( );
	}

	public boolean isBeforeFirst( )
	{
		return edge.isBeforeFirst( );
	}

	public boolean isAfterLast( )
	{
		return edge.isAfterLast( );
	}
}
