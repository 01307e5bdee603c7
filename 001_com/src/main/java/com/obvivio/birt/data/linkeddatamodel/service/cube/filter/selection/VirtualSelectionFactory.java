package com.obvivio.birt.data.linkeddatamodel.service.cube.filter.selection;

import org.eclipse.birt.data.engine.olap.data.api.ISelection;
import org.eclipse.birt.data.engine.olap.data.impl.EmptySelection;
import org.eclipse.birt.data.engine.olap.data.impl.MultiKeySelection;
import org.eclipse.birt.data.engine.olap.data.impl.OneKeySelection;
import org.eclipse.birt.data.engine.olap.data.impl.RangeSelection;

/**
 * Virtual selection factory, creates selection adapters.
 */
public class VirtualSelectionFactory
{
	/**
	 * OneKeySelection is tested first, then range, multi-key and empty, in that order. A selection
	 * adapted already, by an earlier pass over the same filter, is returned as it is.
	 */
	public static VirtualSelection adaptSelection( ISelection selection )
	{
		if ( selection instanceof VirtualSelection )
		{
			return (VirtualSelection) selection;
		}
		else if ( selection instanceof OneKeySelection )
		{
			return new VirtualOneKeySelection( (OneKeySelection) selection );
		}
		else if ( selection instanceof RangeSelection )
		{
			return new VirtualRangeSelection( (RangeSelection) selection );
		}
		else if ( selection instanceof MultiKeySelection )
		{
			return new VirtualMultiKeySelection( (MultiKeySelection) selection );
		}
		else if ( selection instanceof EmptySelection )
		{
			return new VirtualEmptySelection( (EmptySelection) selection );
		}
		// Any other selection type returns null, so callers must handle a null adapter.
		return null;
	}
}
