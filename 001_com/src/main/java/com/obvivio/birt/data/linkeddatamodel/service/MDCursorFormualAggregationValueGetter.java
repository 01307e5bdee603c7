/*
 * Supplies the value of a formula column from the multidimensional cursor, looked up by the column
 * name taken once at construction. It reports the column metadata and no aggregation definition.
 */
package com.obvivio.birt.data.linkeddatamodel.service;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

import org.eclipse.birt.data.engine.core.DataException;

public class MDCursorFormualAggregationValueGetter extends MDCursorValueGetter {
    private IColumnMeta formula;
    private String name;

    public MDCursorFormualAggregationValueGetter(IColumnMeta formulaColumn) throws DataException {
        try {
            this.formula = formulaColumn;
            // Reading the name can fail, so the constructor itself throws DataException.
            this.name = formulaColumn.getName();
        } catch (LinkedDataModelException e) {
            throw DataException.wrap(e);
        }
    }

    @Override
    public Object get() throws DataException {
        try {
            return this.cursor.getValue(this.name);
        } catch (Exception e) {
            // A LinkedDataModelException keeps its own error through wrapping. Any other failure,
            // including a runtime exception from the lookup, is reported as an invalid column
            // binding naming this column.
            if (e instanceof LinkedDataModelException) {
                throw DataException.wrap((LinkedDataModelException) e);
            } else {
                throw new DataException("data.query.invalidColumnBinding", name);
            }
        }
    }

    @Override
    public IAggregationDefinition getAggregationDefinition() throws DataException {
        return null;
    }

    @Override
    public IColumnMeta getColumnMeta() throws DataException {
        return formula;
    }
}
