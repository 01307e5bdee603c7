/*
 * Supplies the value of one aggregation from the multidimensional cursor, looked up by the
 * aggregation's name and converted to the data type given at construction. It reports its
 * aggregation definition and no column metadata.
 */
package com.obvivio.birt.data.linkeddatamodel.service;

import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.core.DataException;

public class MDCursorAggregationValueGetter extends MDCursorValueGetter {
    private IAggregationDefinition aggr;
    private String name;
    private int dataType;

    public MDCursorAggregationValueGetter(IAggregationDefinition aggr, int dataType) {
        this.aggr = aggr;
        this.name = aggr.getName();
        this.dataType = dataType;
    }

    @Override
    public Object get() throws DataException {
        try {
            Object obj = this.cursor.getValue(this.name);
            // Null values skip conversion and are returned as null.
            if (obj == null)
                return null;
            return DataTypeUtil.convert(obj, this.dataType);
        } catch (BirtException ex) {
            // Failures from the cursor lookup and from the type conversion both arrive here as
            // BirtException.
            throw DataException.wrap(ex);
        }
    }

    @Override
    public IAggregationDefinition getAggregationDefinition() throws DataException {
        return aggr;
    }

    @Override
    public IColumnMeta getColumnMeta() throws DataException {
        return null;
    }
}
