/*
 * Holds one search's state for a parent Connection. prepare stores the query text, and the setters
 * route the searchText input through setParameter. executeQuery then passes this query, the
 * trimmed search text, the connection's result type and a computed row cap to ResultSetJSON. The
 * numeric and string setters box or forward their value to setObject, while the date, time,
 * timestamp and boolean setters always reject the call. Named and positional setters both resolve
 * to a PARAMS constant before storing, so names must match the enum exactly and positions start at
 * 1.
 */
package com.obvivio.birt.labs.data.oda.twitter.impl;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.logging.Logger;

import org.eclipse.datatools.connectivity.oda.IParameterMetaData;
import org.eclipse.datatools.connectivity.oda.IQuery;
import org.eclipse.datatools.connectivity.oda.IResultSet;
import org.eclipse.datatools.connectivity.oda.IResultSetMetaData;
import org.eclipse.datatools.connectivity.oda.OdaException;
import org.eclipse.datatools.connectivity.oda.SortSpec;
import org.eclipse.datatools.connectivity.oda.spec.QuerySpecification;

/**
 * Implements the org.eclipse.datatools.connectivity.oda.IQuery interface.
 */
public class Query implements IQuery {

	private static Logger logger = Logger.getLogger(Query.class.getName());
	protected int m_maxRows = 0;
	protected String m_preparedText;
	protected String paramSearchText = "";
	protected Connection connection;
	/**
	 * Created lazily by getMetaData and reused by later calls on this query.
	 */
	protected IResultSetMetaData resultMetaData = null;

	/**
	 * @param conn Parent connection.
	 */
	public Query(Connection conn) {
		connection = conn;
	}

	public Connection getConnection() {
		return connection;
	}

	public void prepare(String queryText) throws OdaException {
		m_preparedText = queryText;
	}

	public void setAppContext(Object context) throws OdaException {
		// do nothing; assumes no support for pass-thru context
	}

	public void close() throws OdaException {
		m_preparedText = null;
	}

	public IResultSetMetaData getMetaData() throws OdaException {
		if (resultMetaData == null) {
			resultMetaData = new ResultSetMetaDataJSON();
		}
		return resultMetaData;
	}

	public IResultSet executeQuery() throws OdaException {
		// start from the query's max rows
		int rowLimit = m_maxRows;

		// Least of maxRows and maxEntries
		int maxEntries = connection.getMaxEntries();
		// A non-positive maxRows means no query-level cap, so the connection's maxEntries applies;
		// a non-positive maxEntries means no connection cap, so maxRows applies; otherwise the
		// smaller of the two wins, e.g. maxRows 500 with maxEntries 200 gives 200.
		if (rowLimit <= 0 || (maxEntries > 0 && rowLimit > maxEntries)) {
			// For example, maxRows 0 with maxEntries 200 gives 200. With maxRows 0 and maxEntries
			// 0, the limit stays 0 here and falls into the unbounded case below.
			rowLimit = maxEntries;
		}

		// really ensure we have a max
		if (rowLimit <= 0) {
			// Neither maxRows nor maxEntries caps the rows, so the limit is unbounded.
			rowLimit = Integer.MAX_VALUE;
		}

		// The search text is whatever the last accepted setter left, or empty after construction
		// or clearInParameters. The prepared query text is not passed as an argument here.
		return new ResultSetJSON(this, paramSearchText, connection.getResultType(), rowLimit);
	}

	public void setProperty(String propName, String value) throws OdaException {
		// Data set properties are only logged and dropped, so none of them change how the query
		// runs.
		logger.warning("Ignored call to set data set property: " + propName);
	}

	public void setMaxRows(int max) throws OdaException {
		m_maxRows = max;
	}

	public int getMaxRows() throws OdaException {
		return m_maxRows;
	}

	public void clearInParameters() throws OdaException {
		// Resets the text to empty, so a later setNull on searchText fails until a non-blank value
		// is set.
		paramSearchText = "";
	}

	public void setInt(String parameterName, int value) throws OdaException {
		setObject(parameterName, Integer.valueOf(value));
	}

	public void setInt(int parameterId, int value) throws OdaException {
		setObject(parameterId, Integer.valueOf(value));
	}

	public void setDouble(String parameterName, double value) throws OdaException {
		setObject(parameterName, Double.valueOf(value));
	}

	public void setDouble(int parameterId, double value) throws OdaException {
		setObject(parameterId, Double.valueOf(value));
	}

	public void setBigDecimal(String parameterName, BigDecimal value) throws OdaException {
		setObject(parameterName, value);
	}

	public void setBigDecimal(int parameterId, BigDecimal value) throws OdaException {
		setObject(parameterId, value);
	}

	public void setString(String parameterName, String value) throws OdaException {
		setObject(parameterName, value);
	}

	public void setString(int parameterId, String value) throws OdaException {
		setObject(parameterId, value);
	}

	public void setDate(String parameterName, Date value) throws OdaException {
		throw new OdaException("Invalid parameter type: " + parameterName);
	}

	public void setDate(int parameterId, Date value) throws OdaException {
		throw new OdaException("Invalid parameter type: " + parameterId);
	}

	public void setTime(String parameterName, Time value) throws OdaException {
		throw new OdaException("Invalid parameter type: " + parameterName);
	}

	public void setTime(int parameterId, Time value) throws OdaException {
		throw new OdaException("Invalid parameter type: " + parameterId);
	}

	public void setTimestamp(String parameterName, Timestamp value) throws OdaException {
		throw new OdaException("Invalid parameter type: " + parameterName);
	}

	public void setTimestamp(int parameterId, Timestamp value) throws OdaException {
		throw new OdaException("Invalid parameter type: " + parameterId);
	}

	public void setBoolean(String parameterName, boolean value) throws OdaException {
		throw new OdaException("Invalid parameter type: " + parameterName);
	}

	public void setBoolean(int parameterId, boolean value) throws OdaException {
		throw new OdaException("Invalid parameter type: " + parameterId);
	}

	public void setObject(String parameterName, Object value) throws OdaException {
		ParameterMetaData.PARAMS param;
		try {
			// valueOf is case-sensitive, so only the exact name searchText matches. Any other name
			// becomes an OdaException.
			param = ParameterMetaData.PARAMS.valueOf(parameterName);
		} catch (IllegalArgumentException e) {
			throw new OdaException("Invalid parameter name: " + parameterName);
		}
		setParameter(param, value);
	}

	public void setObject(int parameterId, Object value) throws OdaException {
		if (parameterId < 1 || parameterId > ParameterMetaData.PARAMS.values().length)
			throw new OdaException("Invalid parameter id: " + parameterId);
		// Id 1 maps to PARAMS.values()[0], the searchText constant.
		ParameterMetaData.PARAMS param = ParameterMetaData.PARAMS.values()[parameterId - 1];
		setParameter(param, value);
	}

	private void setParameter(ParameterMetaData.PARAMS param, Object value) throws OdaException {
		if (param == ParameterMetaData.PARAMS.searchText) {
			if (value != null) {
				// Any object is accepted and stored through toString, so an Integer 42 becomes
				// "42". A null value leaves the previous text in place.
				paramSearchText = value.toString().trim();
			}
			// Fails on whitespace-only input, or on null when no text was set yet. By the time
			// this throws, the empty trimmed value has already replaced the stored text.
			if (paramSearchText.length() == 0) {
				throw new OdaException("Empty searchText");
			}
		}
	}

	public void setNull(String parameterName) throws OdaException {
		setObject(parameterName, null);
	}

	public void setNull(int parameterId) throws OdaException {
		setObject(parameterId, null);
	}

	public int findInParameter(String parameterName) throws OdaException {
		try {
			// Returns the 1-based position, for example 1 for searchText. An unknown name returns
			// 0 instead of throwing.
			return ParameterMetaData.PARAMS.valueOf(parameterName).ordinal() + 1;
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}

	public IParameterMetaData getParameterMetaData() throws OdaException {
		// Builds a fresh metadata object on each call, since it holds no per-query state.
		return new ParameterMetaData();
	}

	public void setSortSpec(SortSpec sortBy) throws OdaException {
		throw new UnsupportedOperationException();
	}

	public SortSpec getSortSpec() throws OdaException {
		return null;
	}

	public void setSpecification(QuerySpecification querySpec) throws OdaException, UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public QuerySpecification getSpecification() {
		return null;
	}

	/**
	 * @return query being used to look up
	 */
	public String getEffectiveQueryText() {
		// Returns the text given to prepare, or null after close.
		return m_preparedText;
	}

	/**
	 * Unsupported for twitter.
	 *
	 * @throws OdaException
	 */
	public void cancel() throws OdaException, UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}
}
