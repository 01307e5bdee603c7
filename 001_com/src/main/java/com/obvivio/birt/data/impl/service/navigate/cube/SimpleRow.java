/*
 * Row structure that copies the field array when built, so later writes to the caller's array do
 * not reach the row; getCreator hands out a SimpleCreator.
 */
package com.obvivio.birt.data.impl.service.navigate.cube;

import org.eclipse.birt.data.engine.olap.data.util.IStructure;
import org.eclipse.birt.data.engine.olap.data.util.IStructureCreator;

/**
 * Row structure holding a copy of the given field values.
 */
class SimpleRow implements IStructure {
	
	private Object[] fieldValues= null;

	SimpleRow( Object[] fieldValues ) {
		this.fieldValues= new Object[fieldValues.length];
		// The copy is shallow: the row and the caller share the element objects themselves.
		System.arraycopy( fieldValues, 0, this.fieldValues, 0, fieldValues.length );
	}

	/**
	 * Returns the internal array itself, so writes to it change this row.
	 */
	public Object[] getFieldValues() {
		return fieldValues;
	}
	
	public static IStructureCreator getCreator() {
		return new SimpleCreator();
	}
}
