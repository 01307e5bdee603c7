/*
 * Factory that wraps field arrays as SimpleRow structures, each holding its own copy of the array.
 */
package com.obvivio.birt.data.impl.service.navigate.cube;

import org.eclipse.birt.data.engine.olap.data.util.IStructure;
import org.eclipse.birt.data.engine.olap.data.util.IStructureCreator;

/**
 * Creates SimpleRow instances from field values.
 */
class SimpleCreator implements IStructureCreator
{
	public IStructure createInstance( Object[] fields )
	{
		return new SimpleRow( fields );
	}
}
