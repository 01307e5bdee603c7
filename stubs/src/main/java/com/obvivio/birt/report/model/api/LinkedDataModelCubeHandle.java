package com.obvivio.birt.report.model.api;

import org.eclipse.birt.report.model.api.olap.CubeHandle;
import org.eclipse.birt.report.model.core.DesignElement;
import org.eclipse.birt.report.model.core.Module;

/**
 * Stand-in for the handle of a cube built on a linked data model, an element of the maker's
 * extended report model that BIRT 4.6.0 does not have. Only the member the chart helpers call:
 * the model it is built on, read from the element's "linkedDataModel" property.
 */
public class LinkedDataModelCubeHandle extends CubeHandle
{

	public LinkedDataModelCubeHandle( Module module, DesignElement element )
	{
		super( module, element );
	}

	public LinkedDataModelHandle getLinkedDataModel( )
	{
		return (LinkedDataModelHandle) getElementProperty( "linkedDataModel" ); //$NON-NLS-1$
	}
}
