package com.obvivio.birt.data.linkeddatamodel.service.cube.filter;

import it.uniroma3.mat.extendedset.intset.ConciseSet;
import it.uniroma3.mat.extendedset.intset.IntSet;

import org.eclipse.birt.data.engine.olap.util.filter.ICubePosFilter;

/**
 * Virtual cube position filter, an implementation of ICubePosFilter that
 * collects the ids of valid rows.
 */
public class VirtualCubePositionFilter implements ICubePosFilter
{

	/**
	 * ids of the rows that have passed the filters.
	 */
	private IntSet rowIds = new ConciseSet( );

	/**
	 * Adds the given row set into rowIds as a union.
	 * 
	 * @param rowSet
	 */
	public void add( IntSet rowSet )
	{
		// Union: rows only ever accumulate; nothing here removes a row id.
		rowIds.addAll( rowSet );
	}

	/**
	 * @return the valid row ids
	 */
	public IntSet getValidRows( )
	{
		// Returns the live set, not a copy; later add calls are visible through it.
		return rowIds;
	}

	public String[] getFilterDimensionNames( )
	{
		// This filter is used only as a row-id collector; per-position evaluation is unsupported.
		throw new UnsupportedOperationException( );
	}

	public boolean getFilterResult( int[] posiValues )
	{
		throw new UnsupportedOperationException( );
	}

}
