package com.obvivio.birt.data.linkeddatamodel.service.cube.cursor;

import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IDimensionCursor;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IEdgeCursor;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IMultiDimensionalCursor;
import com.obvivio.birt.data.linkeddatamodel.service.LinkedDataValueFetcher;

import javax.olap.cursor.CubeCursor;
import javax.olap.cursor.DimensionCursor;
import javax.olap.cursor.EdgeCursor;

import org.eclipse.birt.data.engine.core.DataException;

/**
 * CursorFactory used to create Multidimensional cursor, edge cursor and dimension cursor
 */
public class CursorFactory 
{
	  /**
	   * Create the root multidimensional cursor 
	   * @param mdCursor IMultiDimensionalCursor
	   * @param valueFetcher value fetcher
	   * @return
	   * @throws DataException
	   */
	public static CubeCursor createCubeCursor( IMultiDimensionalCursor mdCursor,
			LinkedDataValueFetcher valueFetcher ) throws DataException
	{
		// The cube cursor constructor initialises the fetcher and builds its edge cursors straight
		// away. Edge lookup failures therefore surface here as DataException.
		return new MDCursorImpl( mdCursor,
				valueFetcher);
	}

	/**
	 * Create the EdgeCursor implementation
	 * @param cubeCursor
	 * @param edgeCursor Edge cursor
	 * @return
	 * @throws DataException
	 */
	protected static EdgeCursor createEdgeCursor(CubeCursor cubeCursor,
			IEdgeCursor edgeCursor, LinkedDataValueFetcher valueFetcher ) throws DataException
	{
		// Protected, so only this package or subclasses build edges. MDCursorImpl passes itself as
		// the owning cube cursor.
		return new MDEdgeCursorImpl( cubeCursor,
				edgeCursor, valueFetcher );
	}

	/**
	 * create the DimensionCursor implementation
	 * 
	 * @param edgeOwner
	 * @param dimensionCursor
	 * @return
	 * @throws DataException
	 */
	protected static DimensionCursor createDimensionCursor(
			EdgeCursor edgeOwner, IDimensionCursor dimensionCursor, LinkedDataValueFetcher valueFetcher  )
			throws DataException
	{
		// The same fetcher instance is handed from cube to edge to dimension cursors, so all of
		// them read values through one object.
		return new MDDimensionCursorImpl( edgeOwner,
				dimensionCursor, valueFetcher );
	}
}
