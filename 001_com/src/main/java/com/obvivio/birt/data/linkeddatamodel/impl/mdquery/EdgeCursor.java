package com.obvivio.birt.data.linkeddatamodel.impl.mdquery;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IDimensionCursor;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IEdgeCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.CompareUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Edge cursor over the ordered distinct member tuples of one edge, with one dimension cursor per
 * level. Positions count from 0 over all tuples; -1 is before the first.
 * As a sub query the cursor keeps to one group: the tuples that share every level but the
 * innermost with the tuple it stood on when calculateSubQueryTotalCount was called.
 */
public class EdgeCursor implements IEdgeCursor
{
	private List<Object[]> tuples;
	private List<IDimensionCursor> dimensionCursors = new ArrayList<IDimensionCursor>( );
	private int position = -1;
	private boolean subQuery;
	private int groupStart;
	private int groupEnd;

	EdgeCursor( List<IColumnMeta> columns, List<Object[]> tuples )
	{
		this.tuples = tuples;
		this.groupStart = 0;
		// Before calculateSubQueryTotalCount the group is the whole edge. With no tuples groupEnd
		// is -1, so the range is empty.
		this.groupEnd = tuples.size( ) - 1;
		for ( int i = 0; i < columns.size( ); i++ )
			this.dimensionCursors.add( new DimensionCursor( this, columns.get( i ), i ) );
	}

	int size( )
	{
		return this.tuples.size( );
	}

	/**
	 * The current tuple; null when the cursor is off the tuples.
	 */
	Object[] getCurrentTuple( )
	{
		if ( position < 0 || position >= tuples.size( ) )
			return null;
		return tuples.get( position );
	}

	/**
	 * Whether the tuples at a and b have the same members on levels 0 to level.
	 */
	boolean sameMembers( int a, int b, int level )
	{
		Object[] ta = tuples.get( a );
		Object[] tb = tuples.get( b );
		for ( int i = 0; i <= level; i++ )
		{
			if ( CompareUtil.compareObject( ta[i], tb[i] ) != 0 )
				return false;
		}
		return true;
	}

	/**
	 * The first position, from pos backwards, whose tuple shares levels 0 to level with pos.
	 */
	int spanStart( int pos, int level )
	{
		int start = pos;
		// Stops at lowest(), so a span in a sub query never reaches outside the group.
		while ( start > lowest( ) && sameMembers( start - 1, pos, level ) )
			start--;
		return start;
	}

	int spanEnd( int pos, int level )
	{
		int end = pos;
		while ( end < highest( ) && sameMembers( end + 1, pos, level ) )
			end++;
		return end;
	}

	private int lowest( )
	{
		return subQuery ? groupStart : 0;
	}

	private int highest( )
	{
		return subQuery ? groupEnd : tuples.size( ) - 1;
	}

	public List<IDimensionCursor> getDimensionCursors( )
	{
		return this.dimensionCursors;
	}

	public boolean next( )
	{
		// From any position below the range, next enters at its first tuple. In a group starting
		// at 5, a position of -1 moves to 5, not 0.
		if ( position < lowest( ) )
			position = lowest( );
		else
			position++;
		if ( position > highest( ) )
		{
			// Clamped, so repeated next calls stay just after the range instead of drifting
			// further.
			position = highest( ) + 1;
			return false;
		}
		return true;
	}

	public void beforeFirst( )
	{
		position = lowest( ) - 1;
	}

	public void afterLast( )
	{
		position = highest( ) + 1;
	}

	public boolean first( )
	{
		beforeFirst( );
		return next( );
	}

	public boolean last( )
	{
		// An empty range has highest() below lowest().
		if ( highest( ) < lowest( ) )
			return false;
		position = highest( );
		return true;
	}

	public boolean previous( )
	{
		// From after the range this lands on its last tuple. Past the start it clamps to just
		// before the range.
		position--;
		if ( position < lowest( ) )
		{
			position = lowest( ) - 1;
			return false;
		}
		return true;
	}

	/**
	 * A move off the tuples is refused and leaves the position as it was.
	 */
	public boolean relative( int rows )
	{
		int target = position + rows;
		if ( target < lowest( ) || target > highest( ) )
			return false;
		position = target;
		return true;
	}

	public boolean isFirst( )
	{
		// Both bounds are checked so that an empty range has no first or last position.
		return position == lowest( ) && position <= highest( );
	}

	public boolean isLast( )
	{
		return position == highest( ) && position >= lowest( );
	}

	public boolean isBeforeFirst( )
	{
		return position < lowest( );
	}

	public boolean isAfterLast( )
	{
		return position > highest( );
	}

	public void setPosition( int position )
	{
		// Not clamped to the range; getCurrentTuple returns null for a position off the tuples.
		this.position = position;
	}

	public int getPosition( )
	{
		return this.position;
	}

	/**
	 * Moves to the first tuple of the group holding the current position.
	 */
	public void reSetToGroupStart( ) throws LinkedDataModelException
	{
		if ( getCurrentTuple( ) == null )
			return;
		// The level is the second innermost, so the group holds the tuples that differ only on the
		// innermost level. With a single level it is -1, sameMembers compares nothing, and the
		// group is the whole range.
		position = spanStart( position, dimensionCursors.size( ) - 2 );
	}

	/**
	 * Takes the group holding the current position as the range a sub query keeps to.
	 */
	public void calculateSubQueryTotalCount( ) throws LinkedDataModelException
	{
		if ( getCurrentTuple( ) == null )
			return;
		boolean saved = subQuery;
		// Cleared so the spans search all tuples rather than the previous group; the flag is
		// restored afterwards.
		subQuery = false;
		groupStart = spanStart( position, dimensionCursors.size( ) - 2 );
		groupEnd = spanEnd( position, dimensionCursors.size( ) - 2 );
		subQuery = saved;
	}

	public void setSubQuery( boolean subQuery )
	{
		this.subQuery = subQuery;
	}
}
