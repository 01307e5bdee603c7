package com.obvivio.birt.report.model.api;

import org.eclipse.birt.report.model.api.ReportElementHandle;
import org.eclipse.birt.report.model.core.DesignElement;
import org.eclipse.birt.report.model.core.Module;

/**
 * Stand-in for the handle of a drill path of a linked data model, an element of the maker's
 * extended report model that BIRT 4.6.0 does not have. Its columns, in drill order, are the
 * inherited list property "drillPathColumns"; the member added here is how many of them are
 * category columns, read from its "categoryColumnCount" property.
 */
public class DrillPathHandle extends ReportElementHandle
{

	public DrillPathHandle( Module module, DesignElement element )
	{
		super( module, element );
	}

	public int getCategoryColumnCount( )
	{
		return getIntProperty( "categoryColumnCount" ); //$NON-NLS-1$
	}
}
