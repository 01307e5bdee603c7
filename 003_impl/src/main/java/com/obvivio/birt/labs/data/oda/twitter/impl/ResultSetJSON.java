/*
 * Presents the statuses returned by a Twitter 1.1 search request as an ODA result set, with one
 * row per status. The constructor builds the first search URL and fetches the first page at once.
 * next() then walks that page through an iterator and calls nextPage() when it runs out;
 * nextPage() follows the search_metadata next_results link until no link remains or maxRows rows
 * have been returned. Each row is the parsed JSON map of the current status. getObject maps a
 * 1-based index onto ResultSetMetaDataJSON.COLUMNS and derives the value from that map, and the
 * typed getters and by-name overloads all go through it.
 */
package com.obvivio.birt.labs.data.oda.twitter.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.eclipse.datatools.connectivity.oda.IBlob;
import org.eclipse.datatools.connectivity.oda.IClob;
import org.eclipse.datatools.connectivity.oda.IResultSet;
import org.eclipse.datatools.connectivity.oda.IResultSetMetaData;
import org.eclipse.datatools.connectivity.oda.OdaException;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Verb;

public class ResultSetJSON implements IResultSet{
	private static Logger logger = Logger.getLogger(ResultSetJSON.class.getName());
	private int m_maxRows;
	/**
	 * Counts the rows next() has already returned. It bounds reading against m_maxRows and is the
	 * value getRow reports.
	 */
	private int m_currentRowId = 0;
	private int pageSize;
	/**
	 * URL of the next page to fetch. nextPage sets it to null after each fetch and restores it
	 * only from next_results, so null means there are no more pages.
	 */
	private String queryURL;
	private Query query;
	private ObjectMapper jsonMapper;
	private ArrayList<Object> resultList = null;
	private Iterator<Object> resultIterator = null;
	/**
	 * Parsed map of the row last returned by next(). The column getters read from it, so they need
	 * a prior next() that returned true.
	 */
	private Map<Object, Object> currentTweet = null;
	/**
	 * The English locale lets the day and month names in created_at parse whatever the default
	 * locale is.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("EEE MMM d HH:mm:ss Z yyyy", Locale.ENGLISH);

	public static final String TWITTER_1_1_SEARCH_URL = "https://api.twitter.com/1.1/search/tweets.json";
	/**
	 * Kept per instance because the constructor may switch its scheme to http, and next_results
	 * query strings are appended to it.
	 */
	private String baseQueryURL = TWITTER_1_1_SEARCH_URL;
	
	public ResultSetJSON(Query query, String searchText, String resultType, int maxRows) throws OdaException {
		if(!query.getConnection().useSSL()){
			baseQueryURL = baseQueryURL.replace("https", "http");
		}		
		this.query = query;
		this.m_maxRows = maxRows;
		pageSize = query.getConnection().getMaxPageSize();
		// Shrinks the request for small limits: with a maximum page size of 100 and maxRows 20,
		// pageSize becomes 25.
		if(pageSize > maxRows && maxRows < 95){
			pageSize = maxRows + 5;
		}
		try {
			// Search text and result type are URL-encoded as UTF-8, and count carries the page
			// size computed above.
			queryURL = baseQueryURL + "?include_entities=1&q=" + URLEncoder.encode(searchText, "UTF-8") +
					"&result_type=" + URLEncoder.encode(resultType, "UTF-8") +
					"&count=" + pageSize;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new OdaException(e.getLocalizedMessage());
		}	
		jsonMapper = new ObjectMapper();
		// The first page is fetched here so resultIterator is set before next() uses it. A failed
		// request makes the constructor throw OdaException.
		nextPage();
	}
	
	/**
	 * Fetches the page at queryURL and replaces the cached list and iterator. Returns true
	 * whenever a request was made, even one with no statuses, and false once no URL remains; the
	 * list and iterator are cleared first.
	 */
	private boolean nextPage() throws OdaException{
		resultIterator = null;
		resultList = null;
		int maxRowsRemaining = m_maxRows - m_currentRowId;
		if(maxRowsRemaining < pageSize){
			pageSize = maxRowsRemaining;
		}
		if(queryURL != null && !queryURL.isEmpty()){
			logger.info("Sending search URL: " + queryURL);
			OAuthRequest request = new OAuthRequest(Verb.GET, queryURL);
			// The connection timeout, in seconds, is used for both connecting and reading.
			request.setConnectTimeout(query.getConnection().getConnectionTimeout(), TimeUnit.SECONDS);
			request.setReadTimeout(query.getConnection().getConnectionTimeout(), TimeUnit.SECONDS);
			// The request must be signed before send() so that it carries the OAuth credentials.
			query.getConnection().signOAuthRequest(request);
			Response response = request.send();
			if( response.isSuccessful() ){
			    InputStream inStream = response.getStream();
				Map<Object, Object> resultObject = null;
				// The whole body is parsed into a generic tree, whose top-level object becomes a
				// Map. An IOException is rewrapped with the original as its cause.
				try {
					@SuppressWarnings("unchecked")
					Map<Object, Object> results = (Map<Object, Object>) jsonMapper.readValue(inStream, Object.class);
					resultObject = results;
				} catch (IOException e) {
					OdaException ex = new OdaException(e.getLocalizedMessage());
					ex.initCause(e);
					throw ex;
				}finally{
					// The stream is closed whether or not parsing succeeds, and close errors are
					// ignored so they cannot hide the parse outcome.
					try{
						inStream.close();
					}catch(Exception e){
					}
				}
				
				@SuppressWarnings("unchecked")
				ArrayList<Object> results = (ArrayList<Object>) resultObject.get("statuses");
				resultList = results;
				// A response without statuses becomes an empty page, so next() moves on to the
				// following page instead of failing.
				if(resultList == null){
					resultList = new ArrayList<Object>();
				}
				resultIterator = resultList.iterator();
				// Cleared before the metadata is read, so a response without next_results ends
				// paging.
				queryURL = null;
				
				// check for next results
				@SuppressWarnings("unchecked")
				Map<Object, Object> searchMD = (Map<Object, Object>) resultObject.get("search_metadata");
				if(searchMD != null){
					String nextQuery = (String) searchMD.get("next_results");
					if(nextQuery != null){
						logger.fine("Found next_results URL: " + nextQuery);
						// next_results is appended directly to the base URL, so that value
						// supplies its own query string.
						queryURL = baseQueryURL + nextQuery;
					}
				}
			}else{
				// An unsuccessful response becomes an OdaException that carries the status code
				// and the response body.
				throw new OdaException("Twitter service error: " + response.getCode() + 
						": " + response.getBody());
			}
			return true;
		}		
        return false;        
	}
	
	@Override
	public IResultSetMetaData getMetaData() throws OdaException {
		return query.getMetaData();
	}
	
	/**
	 * Ignores its argument; the row limit is fixed when the result set is constructed.
	 */
	public void setMaxRows(int max) throws OdaException {
		//not supported
	}	
	
	protected int getMaxRows(){
		return m_maxRows;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean next() throws OdaException {
        // Cleared first so that a false return leaves no current row.
        currentTweet = null;
		// The limit is checked before the iterator: with maxRows 10, reading stops after the tenth
		// row even if the page holds more.
		if(m_currentRowId >= m_maxRows){
			return false;
		}
		// When the page is used up, one page is fetched and next() is retried. An empty page that
		// still has next_results triggers another fetch, and this ends when nextPage returns
		// false.
		if(!resultIterator.hasNext()){
			if(nextPage()){
				return next();
			}
			return false;
		}
		currentTweet = (Map<Object, Object>) resultIterator.next();
        
        // Replace UTF-16 surrogate characters in the text with '?'.
        String text = (String) currentTweet.get("text");
        StringBuilder sb = null;
        // dropped counts deleted chars, so i - dropped maps an index in text to sb. Example: "a",
        // a surrogate pair, then "b": i=1 sets sb[1] to '?', i=2 deletes sb[2] and dropped becomes
        // 1, and the result is "a?b". An unpaired surrogate also becomes '?'.
        int dropped = 0;
        for(int i=0;text!=null && i < text.length();i++){
        	char ch = text.charAt(i);
        	// A surrogate pair becomes one '?', so one emoji yields "?". The code point count is
        	// kept, so entity indices, which count code points, stay aligned with the text.
        	if( (ch >= Character.MIN_SURROGATE) && ( ch <= Character.MAX_SURROGATE) ){
        		if(sb == null){
        			sb = new StringBuilder(text);
        		}
        		if(Character.isLowSurrogate(text.charAt(i)) && i > 0 && Character.isHighSurrogate(text.charAt(i - 1))){
        			sb.deleteCharAt(i - dropped++);
        		}else{
        			sb.setCharAt(i - dropped, '?');  //we could drop the 2 chars, but '?' should alert a problem has occurred.
        		}
        	}
        }
        if(sb != null){
        	// Written back into the tweet map, so the text column and the HTML formatter both see
        	// the replaced text.
        	currentTweet.put("text", sb.toString());
        }
        
		m_currentRowId++;
		return true;
	}

	@Override
	public void close() throws OdaException {
		// Resets only the row counter; the cached page and next URL stay.
		m_currentRowId = 0;
	}

	@Override
	public int getRow() throws OdaException {
		// Number of rows delivered so far, so 1 after the first successful next().
		return m_currentRowId;
	}
	
	@Override
	public String getString(int index) throws OdaException {
		Object r = getObject(index);
		if (r != null){
			return r.toString();
		}else{
			return null;			
		}
	}

	@Override
	public String getString(String columnName) throws OdaException {
		return getString(findColumn(columnName));
	}

	@Override
	public int getInt(int index) throws OdaException {
		// Parses the value's string form. A null value gives 0, and an unparseable value throws
		// NumberFormatException.
		Object r = getObject(index);
		if (r != null){
			return Integer.parseInt(r.toString());
		}else{
			return 0;
		}
	}

	@Override
	public int getInt(String columnName) throws OdaException {
		return getInt(findColumn(columnName));
	}

	@Override
	public double getDouble(int index) throws OdaException {
		Object r = getObject(index);
		if (r != null){
			return Double.parseDouble(r.toString());
		}else{
			return 0;
		}
	}

	@Override
	public double getDouble(String columnName) throws OdaException {
		return getDouble(findColumn(columnName));
	}

	@Override
	public BigDecimal getBigDecimal(int index) throws OdaException {
		Object r = getObject(index);
		if (r != null){
			return new BigDecimal(r.toString());
		}else{
			return null;			
		}
	}

	@Override
	public BigDecimal getBigDecimal(String columnName) throws OdaException {
		return getBigDecimal(findColumn(columnName));
	}

	@Override
	public Date getDate(int index) throws OdaException {
		// Accepts only Timestamp values, which getObject produces only for the published column.
		// Any other non-null value throws "column type error".
		Object r = getObject(index);
		if(r == null){
			return null;
		}
		if (r instanceof java.sql.Timestamp){
			return new java.sql.Date( ((java.sql.Timestamp)r).getTime() );
		}
		throw new OdaException("column type error");
	}

	@Override
	public Date getDate(String columnName) throws OdaException {
		return getDate( findColumn(columnName) );
	}

	@Override
	public Time getTime(int index) throws OdaException {
		Object r = getObject(index);
		if(r == null){
			return null;
		}
		if (r instanceof java.sql.Timestamp){
			return new java.sql.Time( ((java.sql.Timestamp)r).getTime() );
		}
		throw new OdaException("column type error");
	}

	@Override
	public Time getTime(String columnName) throws OdaException {
		return getTime(findColumn(columnName));
	}

	@Override
	public Timestamp getTimestamp(int index) throws OdaException {
		Object r = getObject(index);
		if(r == null){
			return null;
		}
		if (r instanceof java.sql.Timestamp){
			return (java.sql.Timestamp) r;
		}
		throw new OdaException("column type error");
	}

	@Override
	public Timestamp getTimestamp(String columnName) throws OdaException {
		return getTimestamp(findColumn(columnName));
	}

	/**
	 * Blob, clob and boolean reads throw for every column.
	 */
	@Override
	public IBlob getBlob(int index) throws OdaException {
		throw new OdaException("column type error");
	}

	@Override
	public IBlob getBlob(String columnName) throws OdaException {
		return getBlob(findColumn(columnName));
	}

	@Override
	public IClob getClob(int index) throws OdaException {
		throw new OdaException("column type error");
	}

	@Override
	public IClob getClob(String columnName) throws OdaException {
		return getClob(findColumn(columnName));
	}

	@Override
	public boolean getBoolean(int index) throws OdaException {
		throw new OdaException("column type error");
	}

	@Override
	public boolean getBoolean(String columnName) throws OdaException {
		return getBoolean(findColumn(columnName));
	}
	
	@Override
	public Object getObject(int index) throws OdaException {
		// Indices are 1-based and bounded by the number of COLUMNS constants.
		if (index <= 0 || index > ResultSetMetaDataJSON.COLUMNS.values().length) {
			throw new OdaException("Column index out of bounds:" + index);
		}
		ResultSetMetaDataJSON.COLUMNS col = ResultSetMetaDataJSON.COLUMNS.values()[index - 1];
		
		// A constant without a case falls through to the final null.
		switch(col){
		case published:
			return getPublished();
		case linkURI:
			return getLinkURI();
		case text:
			return currentTweet.get("text");
		case htmlText:
			return getHTMLText();
		case author:
			return getAuthor();
		case authorURI:
			// Built from the screen name, and null when the tweet has no user map.
			String author = getAuthor();
			if(author != null){
				return "http://twitter.com/" + author;
			}
			return null;
		case lang:
			return getLang();
		}
		
		return null;
	}
	
	private Timestamp getPublished(){
		// An unparseable created_at is logged and the column reads null.
		String created_at = (String) currentTweet.get("created_at");
		if(created_at != null){
			try {
				java.util.Date dt = dateFormat.parse(created_at);
				return new Timestamp(dt.getTime());
			} catch (ParseException e) {
				logger.warning("Unable to parse created_at as datetime: " + created_at);
			}
		}
		return null;
	}
	
	private String getLinkURI(){
		String author = getAuthor();
		// The id is read from id_str as a string.
		String id = (String) currentTweet.get("id_str");
		return "http://twitter.com/" + author + "/status/" + id;
	}
	
	String getHTMLText(){
		// Formats currentTweet, whose text next() has already cleaned of surrogates.
		return TweetFormatter.formatHTML(currentTweet);
	}
	
	/**
	 * Reads screen_name from the nested user object, or returns null when there is none.
	 */
	private String getAuthor(){
		@SuppressWarnings("unchecked")
		Map<Object, Object> user = (Map<Object, Object>) currentTweet.get("user");
		if(user != null){
			return (String) user.get("screen_name");
		}
		return null;
	}

	private String getLang(){
		@SuppressWarnings("unchecked")
		Map<Object, Object> metadata = (Map<Object, Object>) currentTweet.get("metadata");
		if(metadata != null){
			return (String) metadata.get("iso_language_code");
		}
		return null;
	}

	
	@Override
	public Object getObject(String columnName) throws OdaException {
		return getObject(findColumn(columnName));
	}
	
	@Override
	public boolean wasNull() throws OdaException {
		// Null values are not tracked, so this reports false after every read.
		return false;
	}

	@Override
	public int findColumn(String columnName) throws OdaException {
		// The name must match an enum constant exactly, because valueOf throws
		// IllegalArgumentException otherwise. The +1 inverts the index - 1 in getObject.
		return ResultSetMetaDataJSON.COLUMNS.valueOf(columnName).ordinal() + 1;
	}

}
