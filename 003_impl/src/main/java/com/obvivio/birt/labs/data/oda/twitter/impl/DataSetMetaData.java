package com.obvivio.birt.labs.data.oda.twitter.impl;

import org.eclipse.datatools.connectivity.oda.IConnection;
import org.eclipse.datatools.connectivity.oda.IDataSetMetaData;
import org.eclipse.datatools.connectivity.oda.IResultSet;
import org.eclipse.datatools.connectivity.oda.OdaException;

/**
 * Describes the capabilities of the Twitter search data set: one result set per query, and the
 * searchText input parameter, by name or by position.
 * <p/>
 * Implements the org.eclipse.datatools.connectivity.oda.IDataSetMetaData interface.
 */
public class DataSetMetaData implements IDataSetMetaData {

	private Connection m_connection;

	public DataSetMetaData(Connection connection) {
		m_connection = connection;
	}

	public IConnection getConnection() throws OdaException {
		return m_connection;
	}

	public IResultSet getDataSourceObjects(String catalog, String schema, String object, String version)
			throws OdaException {
		throw new UnsupportedOperationException();
	}

	public int getDataSourceMajorVersion() throws OdaException {
		return 1;
	}

	public int getDataSourceMinorVersion() throws OdaException {
		return 1;
	}

	public String getDataSourceProductName() throws OdaException {
		return "Twitter Search API";
	}

	public String getDataSourceProductVersion() throws OdaException {
		return "1.1";
	}

	public int getSQLStateType() throws OdaException {
		return IDataSetMetaData.sqlStateSQL99;
	}

	public boolean supportsMultipleResultSets() throws OdaException {
		return false;
	}

	public boolean supportsMultipleOpenResults() throws OdaException {
		return false;
	}

	public boolean supportsNamedResultSets() throws OdaException {
		return false;
	}

	public boolean supportsNamedParameters() throws OdaException {
		return true;
	}

	public boolean supportsInParameters() throws OdaException {
		return true;
	}

	public boolean supportsOutParameters() throws OdaException {
		return false;
	}

	public int getSortMode() {
		return IDataSetMetaData.sortModeNone;
	}
}
