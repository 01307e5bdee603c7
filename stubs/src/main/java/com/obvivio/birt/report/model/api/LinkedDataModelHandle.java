package com.obvivio.birt.report.model.api;

import java.util.List;

import org.eclipse.birt.report.model.api.ReportElementHandle;
import org.eclipse.birt.report.model.core.DesignElement;
import org.eclipse.birt.report.model.core.Module;

/**
 * Stand-in for the handle of a linked data model, an element of the maker's extended report model
 * that BIRT 4.6.0 does not have. Only the member the chart helpers call: its drill paths, the
 * elements held in its "drillPaths" property.
 */
public class LinkedDataModelHandle extends ReportElementHandle
{

	public LinkedDataModelHandle( Module module, DesignElement element )
	{
		super( module, element );
	}

	@SuppressWarnings("unchecked")
	public List<DrillPathHandle> getDrillPaths( )
	{
		return (List<DrillPathHandle>) (List<?>) getContents( "drillPaths" ); //$NON-NLS-1$
	}
}
