package com.obvivio.birt.data.linkeddatamodel.api.mdquery;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

/**
 * A cursor over the members of one level of an edge. It follows its edge: the current member is
 * the one of the edge's current tuple, and it spans the edge positions from getEdgeStart to
 * getEdgeEnd.
 */
public interface IDimensionCursor
{
	int getEdgeStart( ) throws LinkedDataModelException;

	int getEdgeEnd( ) throws LinkedDataModelException;

	/**
	 * The number of members of this level under the current member of the outer level.
	 */
	int getExtent( ) throws LinkedDataModelException;

	void close( ) throws LinkedDataModelException;

	/**
	 * The level column that this cursor's members are values of.
	 */
	IColumnMeta getDimColumn( ) throws LinkedDataModelException;

	/**
	 * Index 0 is the member key.
	 */
	Object getValue( int index ) throws LinkedDataModelException;

	/**
	 * Moving the edge moves this cursor too. Moving this cursor directly only steps through
	 * members within the edge's current span.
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
