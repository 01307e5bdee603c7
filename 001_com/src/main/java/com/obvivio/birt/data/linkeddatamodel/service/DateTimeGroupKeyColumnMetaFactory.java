/*
 * Builds the column meta that serves as a date-time group key for a base column. Unless a formula
 * is needed, it decorates the base column itself; for a joined column, the decorated column inside
 * the joined data set is wrapped. Otherwise it returns an integer column whose values come from a
 * TimeInterval formula over the base column.
 */
package com.obvivio.birt.data.linkeddatamodel.service;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IFormula;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.service.util.LinkedDataSetColumnUtil;

import java.util.List;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.data.engine.core.DataException;

/**
 * Create a group key column meta from the base key column
 */
public class DateTimeGroupKeyColumnMetaFactory {
	public static IColumnMeta getGroupColumnMeta(List<IColumnMeta> parent, IColumnMeta base,
			IColumnMeta.ColumnDecorator decorator, int interval, Object intervalStart) throws DataException,
			LinkedDataModelException {
		boolean useFormula = false;
		// An interval above 1 or an explicit start always requires the formula.
		if (interval > 1 || intervalStart != null) {
			useFormula = true;
		} else {
			// With no interval, YEAR uses plain decoration. Any other decorator uses the formula
			// unless a parent column is a date column, or is a TimeInterval formula referring to
			// base. For example, MONTH with no such parent gives the formula column.
			if (decorator != IColumnMeta.ColumnDecorator.YEAR) {
				useFormula = true;
			}
			for (IColumnMeta meta : parent) {
				if (LinkedDataSetColumnUtil.isDateColumn(meta)) {
					useFormula = false;
					break;
				} else {
					if (meta.getDecorateType() == IColumnMeta.ColumnDecorator.FORMULA) {
						IFormula formula = ((ColumnMeta) meta).getFormula();
						if (formula instanceof TimeInterval) {
							if (formula.getReferredColumn().contains(base)) {
								useFormula = false;
								break;
							}
						}
					}
				}
			}
		}
		if (!useFormula) {
			if (base.getDecorateType() != IColumnMeta.ColumnDecorator.JOINED) {
				return new ColumnMeta(base.getDataSet(), base.getName(), base.getDataType(), base.getPosition(),
						decorator);
			} else {
				IColumnMeta meta = ((ColumnMeta) base).getColumnInJoinedDataSet();
				IColumnMeta newOriginal = new ColumnMeta(meta.getDataSet(), meta.getName(), meta.getDataType(),
						meta.getPosition(), decorator);
				return new ColumnMeta(base.getName(), base.getPosition(), base.getDataSet(), newOriginal);
			}
		} else
			return new ColumnMeta(base.getName() + ":$$INTERNAL_TIME_INTERVAL", DataType.INTEGER_TYPE,
					new TimeInterval(decorator, base, interval, intervalStart));
	}
}
