/*
 * Aggregation data set that takes row positions and members straight from a
 * VirtualFactTableRowIterator. The dimension position is a one-element array holding the current
 * fact row index, which is also the value getFacttablePosition returns to
 * VirtualAggregationExecutor. Every method casts the iterator, so it must be of that class.
 */
package com.obvivio.birt.data.linkeddatamodel.service.cube;

import java.io.IOException;

import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.olap.data.api.IComputedMeasureHelper;
import org.eclipse.birt.data.engine.olap.data.api.IDimensionResultIterator;
import org.eclipse.birt.data.engine.olap.data.impl.aggregation.DataSetFromOriginalCube;
import org.eclipse.birt.data.engine.olap.data.impl.dimension.Member;
import org.eclipse.birt.data.engine.olap.data.impl.facttable.IFactTableRowIterator;

public class VirtualDataSetFromOriginalCube extends DataSetFromOriginalCube
{
	
	public VirtualDataSetFromOriginalCube(
			IFactTableRowIterator factTableRowIterator,
			IDimensionResultIterator[] dimResultSet,
			IComputedMeasureHelper computedMeasureHelper )
	{
		super( factTableRowIterator,
				dimResultSet,
				computedMeasureHelper );
	}
	
	public int[] getDimensionPosition( )
	{
		return new int[]{
			( (VirtualFactTableRowIterator) factTableRowIterator ).getCurrentRowIndex( )
		};
	}
	
	public Member getMember( int dimIndex, int levelIndex )
			throws DataException, IOException
	{
		return ( (VirtualFactTableRowIterator) factTableRowIterator ).getMember( dimIndex,
				levelIndex );
	}
	
	public int getFacttablePosition( )
	{
		return ((VirtualFactTableRowIterator)factTableRowIterator).getCurrentRowIndex( );
	}
}
