/*
 * Adapts a tabular cursor to the data engine's row iteration. Each call delegates to the cursor
 * and rethrows any LinkedDataModelException as a DataException. Column metadata is read once when
 * the iterator is built. Later lookups by result position use it to find data types and to convert
 * between a value and its dictionary code through the dataset that owns the column.
 */
package com.obvivio.birt.data.linkeddatamodel.service;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularCursor;

import org.eclipse.birt.data.engine.core.DataException;

public class LinkedDataResultIterator {
    private ITabularCursor dataItr;
    private IColumnMeta[] columns;

    public LinkedDataResultIterator(ITabularCursor dataIterator) throws DataException {
        // The assert only runs with assertions enabled; otherwise a null cursor fails in init with
        // a NullPointerException.
        assert dataIterator != null;

        this.init(dataIterator);
    }

    protected void init(ITabularCursor dataIterator) throws DataException {
        try {
            this.dataItr = dataIterator;
            this.columns = dataIterator.getColumnMeta();
        } catch (LinkedDataModelException e) {
            throw DataException.wrap(e);
        }
    }

    /**
     * Positions index the metadata array fetched in init, so a position outside it throws
     * ArrayIndexOutOfBoundsException.
     */
    private IColumnMeta getSelectedColumn(int position) {
        return this.columns[position];
    }

    private IDataSet getSelectedDataSet(int position) throws DataException {
        try {
            return getSelectedColumn(position).getDataSet();
        } catch (LinkedDataModelException e) {
            throw DataException.wrap(e);
        }
    }

    public boolean next() throws DataException {
        try {
            return this.dataItr.next();
        } catch (LinkedDataModelException e) {
            throw DataException.wrap(e);
        }
    }

    public Object getValue(int columnPosition) throws DataException {
        try {
            return this.dataItr.getValue(columnPosition);
        } catch (LinkedDataModelException e) {
            throw DataException.wrap(e);
        }
    }

    public int getECode(int columnPosition) throws DataException {
        try {
            IColumnMeta target = this.getSelectedColumn(columnPosition);
            // The dictionary is addressed by the column's own position within its dataset, not by
            // the result position, and the current row value must be Comparable for the cast to
            // succeed.
            return target.getDataSet().getDictionary()
                    .getColumnEcode(target.getPosition(), (Comparable) this.dataItr.getValue(columnPosition));
        } catch (LinkedDataModelException e) {
            throw DataException.wrap(e);
        }
    }

    public Object getValue(int columnPosition, int eCode) throws DataException {
        try {
            // Reverse of getECode: the same dataset dictionary and dataset column turn the code
            // back into a value, independent of the cursor's current row.
            return getSelectedDataSet(columnPosition).getDictionary().getColumnValue(getSelectedColumn(columnPosition).getPosition(), eCode);
        } catch (LinkedDataModelException e) {
            throw DataException.wrap(e);
        }
    }

    public int getDataType(int columnPosition) throws DataException {
        try {
            return getSelectedColumn(columnPosition).getDataType();
        } catch (LinkedDataModelException ex) {
            throw DataException.wrap(ex);
        }
    }

    public IColumnMeta[] getColumns() {
        return this.columns;
    }

    public void reset() throws DataException {
        try {
            this.dataItr.reset();
        } catch (LinkedDataModelException e) {
            throw DataException.wrap(e);
        }
    }
}
