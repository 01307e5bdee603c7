package com.obvivio.birt.labs.data.oda.twitter.impl;

import com.ibm.icu.util.ULocale;

import java.util.Properties;

import org.eclipse.datatools.connectivity.oda.IConnection;
import org.eclipse.datatools.connectivity.oda.IDataSetMetaData;
import org.eclipse.datatools.connectivity.oda.IQuery;
import org.eclipse.datatools.connectivity.oda.OdaException;
import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.TwitterApi;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Token;
import org.scribe.oauth.OAuthService;

/**
 * Twitter ODA Search Connection implementation class.
 * <p/>
 * Implements the org.eclipse.datatools.connectivity.oda.IConnection interface.
 */
public class Connection implements IConnection {

	/**
	 * Maximum number of search rows per page
	 */
	public static final int MAX_PAGE_SIZE_LIMIT = 100;
	/**
	 * Never reassigned, so every query pages at MAX_PAGE_SIZE_LIMIT rows.
	 */
	private int maxPageSize = MAX_PAGE_SIZE_LIMIT;
	private boolean m_isOpen = false;
	private int connTimeOut = 10; // 10 seconds
	private boolean useSSL = true;
	private int maxEntries = MAX_PAGE_SIZE_LIMIT * 2;

	// twitter authorization tokens
	private String appKey;
	private String appSecret;
	private String accessToken;
	private String accessTokenSecret;

	// twitter authorization objects
	private OAuthService authService;
	private Token authToken;

	private String resultType;

	public Connection() {
		super();
	}

	public void open(Properties connProperties) throws OdaException {
		// The connection is marked open before any property is parsed, so a parse failure still
		// leaves isOpen true.
		m_isOpen = true;

		//process connection properties, if any
		if (connProperties != null) {
			String timeOut = connProperties.getProperty("connectionTimeout");
			if (timeOut != null && timeOut.trim().length() > 0) {
				// Integer.valueOf does not trim, so a padded value such as " 30" passes the check
				// above and then throws NumberFormatException out of open.
				connTimeOut = Integer.valueOf(timeOut);
			}

			String strMaxEntries = connProperties.getProperty("maxResultEntries");
			if (strMaxEntries != null && strMaxEntries.trim().length() > 0) {
				maxEntries = Integer.valueOf(strMaxEntries);
			}
			// Zero or a negative count, whether configured or the default, means no cap, so the
			// limit becomes Integer.MAX_VALUE.
			if (maxEntries <= 0) {
				maxEntries = Integer.MAX_VALUE;
			}

			// turn SSL off only if explicitly requested
			String strUseSSL = connProperties.getProperty("useSSL");
			if (strUseSSL != null) {
				// Only a case-insensitive "false" disables SSL; any other value, including a
				// misspelling, keeps it on.
				if (strUseSSL.trim().equalsIgnoreCase(Boolean.FALSE.toString())) {
					useSSL = false;
				}
			}

			resultType = connProperties.getProperty("resultType");
			if (resultType == null || resultType.trim().length() == 0) {
				// A missing or blank resultType falls back to "mixed", so getResultType is
				// non-null after open with properties.
				resultType = "mixed";
			}

			// twitter authorization tokens
			appKey = connProperties.getProperty("appKey");
			appSecret = connProperties.getProperty("appSecret");
			accessToken = connProperties.getProperty("accessToken");
			accessTokenSecret = connProperties.getProperty("accessTokenSecret");

			// The OAuth service and token are built only when properties are given; with null
			// properties they stay null and signOAuthRequest fails.
			authService = new ServiceBuilder()
					.provider(TwitterApi.class)
					.apiKey(appKey)
					.apiSecret(appSecret)
					.build();
			authToken = new Token(accessToken, accessTokenSecret);
		}
	}

	public void setAppContext(Object context) throws OdaException {
		// do nothing;
		// this default driver does not support pass-through context from a
		// consumer
	}

	public void close() throws OdaException {
		m_isOpen = false;
	}

	public boolean isOpen() throws OdaException {
		return m_isOpen;
	}

	public IDataSetMetaData getMetaData(String dataSetType) throws OdaException {
		// assumes that this driver supports only one type of data set,
		// ignores the specified dataSetType
		return new DataSetMetaData(this);
	}

	public IQuery newQuery(String dataSetType) throws OdaException {
		// assumes that this driver supports only one type of data set,
		// ignores the specified dataSetType
		return new Query(this);
	}

	/**
	 * Indicates that this driver does not have a maximum limit on
	 * the number of active queries per connection.
	 */
	public int getMaxQueries() throws OdaException {
		//no limit of the number of active queries
		return 0;
	}

	public void commit() throws OdaException {
		//do nothing
	}

	public void rollback() throws OdaException {
		//do nothing
	}

	public void setLocale(ULocale locale) throws OdaException {
		//do nothing
	}

	public int getConnectionTimeout() {
		return connTimeOut;
	}

	public int getMaxPageSize() {
		return maxPageSize;
	}

	public boolean useSSL() {
		return useSSL;
	}

	public int getMaxEntries() {
		return maxEntries;
	}

	public String getResultType() {
		return resultType;
	}

	/**
	 * Authorize twitter request
	 *
	 * @param request Request to authorize.
	 */
	void signOAuthRequest(OAuthRequest request) {
		// Requires open to have been called with non-null properties; signs the request with the
		// access token pair.
		authService.signRequest(authToken, request);
	}
}
