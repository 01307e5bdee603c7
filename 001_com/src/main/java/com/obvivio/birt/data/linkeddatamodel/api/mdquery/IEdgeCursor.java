package com.obvivio.birt.data.linkeddatamodel.api.mdquery;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

import java.util.List;

/**
 * A cursor over the ordered distinct member tuples of one edge. Positions count from 0.
 */
public interface IEdgeCursor
{
	/**
	 * One dimension cursor per group column of the edge, outer to inner.
	 */
	List<IDimensionCursor> getDimensionCursors( ) throws LinkedDataModelException;

	/**
	 * The dimension cursors follow this cursor, so moving the edge changes their current members.
	 */
	boolean next( ) throws LinkedDataModelException;

	void beforeFirst( ) throws LinkedDataModelException;

	void afterLast( ) throws LinkedDataModelException;

	boolean first( ) throws LinkedDataModelException;

	boolean last( ) throws LinkedDataModelException;

	boolean previous( ) throws LinkedDataModelException;

	boolean relative( int rows ) throws LinkedDataModelException;

	boolean isFirst( ) throws LinkedDataModelException;

	boolean isLast( ) throws LinkedDataModelException;

	boolean isBeforeFirst( ) throws LinkedDataModelException;

	boolean isAfterLast( ) throws LinkedDataModelException;

	void setPosition( int position ) throws LinkedDataModelException;

	int getPosition( ) throws LinkedDataModelException;
}
