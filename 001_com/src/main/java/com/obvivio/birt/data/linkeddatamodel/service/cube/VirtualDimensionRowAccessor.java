/*
 * Row accessor whose seek reads rows from a VirtualDimension's in-memory list, setting the
 * inherited current row that filter helpers evaluate.
 */
package com.obvivio.birt.data.linkeddatamodel.service.cube;

import java.io.IOException;

import org.eclipse.birt.data.engine.olap.data.api.cube.IDimension;
import org.eclipse.birt.data.engine.olap.data.impl.aggregation.filter.DimensionRowAccessor;

public class VirtualDimensionRowAccessor extends DimensionRowAccessor
{
	public VirtualDimensionRowAccessor(IDimension dimension) {
		super(dimension);
	}
	
	public void seek(int position) throws IOException
	{
		// The cast throws ClassCastException unless the accessor was built with a
		// VirtualDimension.
		this.dimRow = ((VirtualDimension)dimension).getDimensionRow(position);
	}

}
