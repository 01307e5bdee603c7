package com.obvivio.birt.data.linkeddatamodel.api.mdquery;

import com.obvivio.birt.data.linkeddatamodel.api.query.IEdgeDefinition;

/**
 * A query over a linked data model with a column (x) edge and a row (y) edge; either may be null.
 */
public interface IMultiDimensionalQuery
{
	/**
	 * The key the results are saved and loaded under.
	 */
	void setQueryId( String queryId );

	/**
	 * The fact query is run and saved under this same id.
	 */
	String getQueryId( );

	IEdgeDefinition getXEdge( );

	IEdgeDefinition getYEdge( );
}
