/*
 * Shared base for value getters that read from a tabular cursor; setCursor stores the cursor, cast
 * to ITabularCursor, and whether it is empty, for subclasses to read.
 */
package com.obvivio.birt.data.linkeddatamodel.service;

import com.obvivio.birt.data.linkeddatamodel.api.query.ILinkedDataModelCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularCursor;

import org.eclipse.birt.data.engine.core.DataException;

public abstract class TabularValueGetter implements
		ILinkedDataModelValueGetter
{
	protected ITabularCursor tabularCursor;
	protected boolean isEmptyCursor;

	public void setCursor( ILinkedDataModelCursor cursor, boolean isEmpty ) throws DataException {
		tabularCursor = (ITabularCursor) cursor;
		this.isEmptyCursor = isEmpty;
    }
}
