package com.obvivio.birt.labs.data.oda.twitter.impl;

import java.sql.Types;

import org.eclipse.datatools.connectivity.oda.IResultSetMetaData;
import org.eclipse.datatools.connectivity.oda.OdaException;

/**
 * Describes the columns of ResultSetJSON; positions are 1-based, so position 1 maps to
 * COLUMNS.values()[0].
 * <p/>
 * Implements the org.eclipse.datatools.connectivity.oda.IResultSetMetaData interface.
 */
public class ResultSetMetaDataJSON implements IResultSetMetaData {
	/**
	 * The columns in index order; ResultSetJSON switches on these names.
	 */
	public static enum COLUMNS {
		published, linkURI, text, htmlText, author, authorURI, lang
	}

	public ResultSetMetaDataJSON() {
		super();
	}

	public int getColumnCount() throws OdaException {
		return COLUMNS.values().length;
	}

	public String getColumnName(int index) throws OdaException {
		return getColumn(index).toString();
	}

	public String getColumnLabel(int index) throws OdaException {
		return getColumnName(index);
	}

	public int getColumnType(int index) throws OdaException {
		// native type codes of plugin.xml: published is a timestamp, the others are strings
		return getColumn(index) == COLUMNS.published ? Types.TIMESTAMP : Types.CHAR;
	}

	public String getColumnTypeName(int index) throws OdaException {
		return Driver.getNativeDataTypeName(getColumnType(index));
	}

	public int getColumnDisplayLength(int index) throws OdaException {
		return -1;
	}

	public int getPrecision(int index) throws OdaException {
		return -1;
	}

	public int getScale(int index) throws OdaException {
		return -1;
	}

	public int isNullable(int index) throws OdaException {
		getColumn(index);
		return IResultSetMetaData.columnNullable;
	}

	private COLUMNS getColumn(int index) throws OdaException {
		if (index < 1 || index > COLUMNS.values().length)
			throw new OdaException("index out of range: " + index);

		return COLUMNS.values()[index - 1];
	}
}
