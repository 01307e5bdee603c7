/*
 * Dimension row kept in memory that pairs one member array with the set of fact table row ids
 * sharing it.
 */
package com.obvivio.birt.data.linkeddatamodel.service.cube;

import it.uniroma3.mat.extendedset.intset.ConciseSet;
import it.uniroma3.mat.extendedset.intset.IntSet;

import org.eclipse.birt.data.engine.olap.data.impl.dimension.DimensionRow;
import org.eclipse.birt.data.engine.olap.data.impl.dimension.Member;

public class VirtualDimensionRow extends DimensionRow
{
	private Member[] members;
	private ConciseSet fRowIds;
	
	public VirtualDimensionRow()
	{
		super(null);
		this.fRowIds = new ConciseSet();
	}
	
	@Override
	public Member[] getMembers( )
	{
		return members;
	}

	/**
	 * Each call replaces the members but adds rowId to the set, so repeated calls gather ids under
	 * the last member array given.
	 */
	public void setMembers(Member[] members, int rowId) {
		this.members = members;
		fRowIds.add(rowId);
	}

	public IntSet getFacttableRowIds() {
		return fRowIds;
	}

}
