/*
 * Base for value getters that read from a multidimensional cursor: setCursor stores the cursor and
 * its empty flag in protected fields that subclasses read.
 */
package com.obvivio.birt.data.linkeddatamodel.service;

import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IMultiDimensionalCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.ILinkedDataModelCursor;

import org.eclipse.birt.data.engine.core.DataException;

public abstract class MDCursorValueGetter implements ILinkedDataModelValueGetter {
    protected IMultiDimensionalCursor cursor;
    protected boolean isEmptyCursor;

    @Override
    public void setCursor(ILinkedDataModelCursor cursor, boolean isEmpty) throws DataException {
        // A cursor of another kind fails here with a ClassCastException.
        this.cursor = (IMultiDimensionalCursor) cursor;
        this.isEmptyCursor = isEmpty;
    }
}
