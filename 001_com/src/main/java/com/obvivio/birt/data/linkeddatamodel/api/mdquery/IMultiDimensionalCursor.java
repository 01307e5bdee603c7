package com.obvivio.birt.data.linkeddatamodel.api.mdquery;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.ILinkedDataModelCursor;

/**
 * The result of a multidimensional query: its two edges and the values of the current cell.
 */
public interface IMultiDimensionalCursor extends ILinkedDataModelCursor
{
	/**
	 * The column edge; null when the query has none.
	 */
	IEdgeCursor getXEdge( ) throws LinkedDataModelException;

	/**
	 * The row edge; null when the query has none.
	 */
	IEdgeCursor getYEdge( ) throws LinkedDataModelException;

	/**
	 * The value of the named aggregation or formula at the current x/y position.
	 */
	Object getValue( String name ) throws LinkedDataModelException;
}
