/*
 * Keeps a chart's embedded table in two chart extended properties: a comma-joined list of
 * URL-encoded column headers, and a comma-joined list of URL-encoded cells stored column by
 * column. The headers are read into an array, and the cells into an insertion-ordered map from
 * header to cell list, the first time they are needed. Row and column edits replace whole lists in
 * that map, and saveData writes the map back in map order. Readers turn each column into a Double
 * array when every non-empty cell parses as a number, or into a String array otherwise, and expose
 * the columns as a row evaluator or as JSON row objects.
 */
package com.obvivio.birt.chart.reportitem.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.chart.exception.ChartException;
import org.eclipse.birt.chart.factory.DataRowExpressionEvaluatorAdapter;
import org.eclipse.birt.chart.factory.Generator;
import org.eclipse.birt.chart.factory.IDataRowExpressionEvaluator;
import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.attribute.ExtendedProperty;
import org.eclipse.birt.chart.util.ChartUtil;
import org.eclipse.birt.chart.util.SecurityUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChartEmbeddedDataManager
{

	public static final String EXTENDED_PROPERTY_EMBED_DATA_HEADER = "embed.data.header"; //$NON-NLS-1$

	public static final String EXTENDED_PROPERTY_EMBED_DATA_DETAIL = "embed.data.detail"; //$NON-NLS-1$

	private final Chart chart;

	/**
	 * Maps each column name to its cells, in stored column order; it stays null until initData or
	 * addData runs.
	 */
	private Map<String, List<String>> mapValues = null;

	/**
	 * Holds the decoded header names; it stays null until getHeaders reads the property or
	 * setHeaders assigns them.
	 */
	private String[] headers = null;

	/**
	 * Written in place of a null or empty cell so that splitting on commas still yields one
	 * element per cell; initData turns it back into "".
	 */
	private static final String BLANK = "_&.$"; //$NON-NLS-1$

	public ChartEmbeddedDataManager( Chart chart ) {
		this.chart = chart;
	}

	/**
	 * Copies each column and appends values[k] as its new last cell, padding with "" once values
	 * runs out. With headers {A,B,C} and values {1,2}, the columns get 1, 2 and "". Values beyond
	 * the header count are ignored.
	 */
	public void appendRow( String[] values ) {
		String[] headers = getHeaders( );
		int k = 0;
		for ( String hd : headers ) {
			List<String> data = getData( hd );
			List<String> newData = new ArrayList<String>( );
			for ( int i = 0; i < data.size( ); i++ ) {
				newData.add( data.get( i ) );
			}
			if ( k < values.length )
				newData.add( values[k++] );
			else
				newData.add( "" ); //$NON-NLS-1$
			mapValues.put( hd, newData );
		}
	}

	/**
	 * Rebuilds every column without the cell at index row; an index outside a column leaves that
	 * column's cells as they were.
	 */
	public void removeRow( int row ) {
		String[] headers = getHeaders( );
		for ( String hd : headers ) {
			List<String> data = getData( hd );
			List<String> newData = new ArrayList<String>( );
			for ( int i = 0; i < data.size( ); i++ ) {
				if ( i != row )
					newData.add( data.get( i ) );
			}
			mapValues.put( hd, newData );
		}
	}

	/**
	 * Negative or too-large indexes are ignored. Otherwise the column's cells are dropped and the
	 * headers array is rebuilt without it; neither property changes until setHeaders and saveData
	 * run.
	 */
	public void removeColumn( int col ) {
		if ( col >= getHeaders( ).length || col < 0 )
			return;
		mapValues.remove( headers[col] );
		List<String> newHeaders = new ArrayList<String>( );
		for ( int i = 0; i < headers.length; i++ ) {
			if ( i != col )
				newHeaders.add( headers[i] );
		}
		headers = new String[newHeaders.size( )];
		newHeaders.toArray( headers );
	}

	/**
	 * Builds a new map so the renamed key keeps its position; the headers array is not changed
	 * here.
	 */
	public void updateHeaders( String oldHeader, String newHeader ) {
		// The column keeps its place in the map order, which saveData follows.
		Map<String, List<String>> renamed = new LinkedHashMap<String, List<String>>( );
		for ( Map.Entry<String, List<String>> column : mapValues.entrySet( ) ) {
			renamed.put( column.getKey( ).equals( oldHeader ) ? newHeader
					: column.getKey( ), column.getValue( ) );
		}
		mapValues = renamed;
	}

	/**
	 * Returns this so that loading can be chained with a read.
	 */
	public ChartEmbeddedDataManager loadData( ) {
		initData( );
		return this;
	}

	/**
	 * Splits the header property on commas and URL-decodes each name, and a missing property gives
	 * an empty array. The result is cached, so later changes to the property are not seen unless
	 * setHeaders is called.
	 */
	public String[] getHeaders( ) {
		if ( headers == null ) {
			ExtendedProperty ep = ChartUtil.getExtendedProperty( chart,
					EXTENDED_PROPERTY_EMBED_DATA_HEADER );
			if ( ep != null && ep.getValue( ) != null )
				headers = ep.getValue( ).split( "," ); //$NON-NLS-1$
			if ( headers == null ) {
				headers = new String[0];
			}
			else {
				for ( int i = 0; i < headers.length; i++ ) {
					try {
						headers[i] = URLDecoder.decode( headers[i], "UTF-8" ); //$NON-NLS-1$
					}
					catch ( UnsupportedEncodingException e ) {
						e.printStackTrace( );
					}
				}
			}
		}
		return headers;
	}

	/**
	 * The cache is assigned before the property is written, so a printed ChartException leaves the
	 * cache and the property out of step.
	 */
	public void setHeaders( String[] newHeaders ) {
		try {
			this.headers = newHeaders;
			ChartUtil.setExtendedProperty( chart,
					EXTENDED_PROPERTY_EMBED_DATA_HEADER,
					ActuateChartItemUtil.flattenSet( Arrays.asList( newHeaders ),
							"," ) ); //$NON-NLS-1$
		}
		catch ( ChartException e ) {
			e.printStackTrace( );
		}
	}

	/**
	 * Runs only while mapValues is null; a missing detail property or an empty header list leaves
	 * an empty map.
	 */
	private void initData( ) {
		if ( mapValues == null ) {
			mapValues = new LinkedHashMap<String, List<String>>( );
			ExtendedProperty ep = ChartUtil.getExtendedProperty( chart,
					EXTENDED_PROPERTY_EMBED_DATA_DETAIL );
			if ( ep == null || ep.getValue( ) == null )
				return;
			if ( getHeaders( ).length == 0 )
				return;
			// The detail values are stored column by column.
			String[] values = ep.getValue( ).split( "," ); //$NON-NLS-1$
			int columnLength = getHeaders( ).length;
			// Each column gets values.length / header count cells. With 2 headers and 6 values,
			// rowLength is 3, so values 0 to 2 go to the first header and 3 to 5 to the second.
			int rowLength = values.length / columnLength;
			List<String> data = null;
			for ( int i = 0; i < values.length; i++ ) {
				int columnIndex = i / rowLength;
				int rowIndex = i % rowLength;
				if ( rowIndex == 0 )
					data = new ArrayList<String>( columnLength );
				try {
					String value = values[i];
					if ( BLANK.equals( value ) )
						value = ""; //$NON-NLS-1$
					else
						value = URLDecoder.decode( value, "UTF-8" ); //$NON-NLS-1$
					data.add( value );
				}
				catch ( UnsupportedEncodingException e ) {
					e.printStackTrace( );
				}
				// A column is put into the map only after its last cell has been read.
				if ( rowIndex == ( rowLength - 1 ) )
					mapValues.put( headers[columnIndex], data );
			}
		}
	}

	/**
	 * Adds or replaces one column without touching headers, and creates the map if nothing has
	 * been loaded.
	 */
	public void addData( String header, List<String> values ) {
		if ( mapValues == null )
			mapValues = new LinkedHashMap<String, List<String>>( );
		mapValues.put( header, values );
	}

	/**
	 * Concatenates the columns in map order, which gives the column-by-column layout that initData
	 * reads back.
	 */
	public void saveData( ) {
		List<String> data = new ArrayList<String>( );
		for ( List<String> lst : mapValues.values( ) ) {
			data.addAll( lst );
		}
		try {
			ChartUtil.setExtendedProperty( chart,
					EXTENDED_PROPERTY_EMBED_DATA_DETAIL,
					flattenSet( data, "," ) ); //$NON-NLS-1$
		}
		catch ( ChartException e ) {
			e.printStackTrace( );
		}
	}
	
	/**
	 * URL-encodes each non-empty value and appends the separator after it, writing BLANK for null
	 * or empty values; an empty collection gives null. For example, ["a", "", "b"] becomes a,
	 * BLANK and b joined by commas.
	 */
	private static String flattenSet ( Collection<String> values, String separator ) throws ChartException
	{
		if ( values.size( ) > 0 )
		{
			StringBuffer buffer = new StringBuffer( );
			for ( String str : values )
			{
				if ( str != null && !str.isEmpty( ) )
				{
					try
					{
						buffer.append( SecurityUtil.urlEncode( str, "UTF-8" ) //$NON-NLS-1$
								+ separator );
					}
					catch ( UnsupportedEncodingException e )
					{
						throw new ChartException( "com.obvivio.birt.chart.reportitem", //$NON-NLS-1$
								ChartException.VALIDATION,
								e );
					}
				}
				else
				{
					buffer.append( BLANK + separator );	//append the blank sign to keep the number of elements
				}
			}
			if ( buffer.length( ) > 0 )
			{
				// Drops the trailing separator, which is a single character in the calls here.
				buffer.deleteCharAt( buffer.length( ) - 1 );
			}
			return buffer.toString( );
		}

		return null;
	}

	/**
	 * An unknown header yields an empty immutable list, so callers never receive null.
	 */
	public List<String> getData( String header ) {
		initData( );
		List<String> value = mapValues == null ? null : mapValues.get( header );
		if ( value == null )
			value = Collections.emptyList( ) ;
		return value;
	}

	public Object[][] getData( String[] headers ) {
		List<Object[]> data = new ArrayList<Object[]>( );
		for ( String header : headers ) {
			List<String> values = getData( header );
			data.add( convertDataArray( values ) );
		}
		return data.toArray( new Object[headers.length][] );
	}
	
	/**
	 * Empty cells stay null in a Double array, so {"1","","2"} gives {1.0,null,2.0}. One
	 * unparseable cell switches the whole column to strings, so {"1","x"} gives {"1","x"}.
	 */
	private Object[] convertDataArray( List<String> list )
	{
		int length = list.size( );
		Double[] numberArray = new Double[length];
		
		for ( int i = 0; i < length; i++ )
		{
			String value = list.get( i );
			if( !value.isEmpty( ) )
			{
				try
				{
					numberArray[i] = Double.parseDouble( value );
				}
				catch ( Exception e )
				{
					numberArray = null;
					break;
				}
			}
		}
		
		if( numberArray != null )
		{
			return numberArray;
		}
		else
		{
			return list.toArray( new String[length] );
		}
	}

	/**
	 * Each expression is looked up as a column header, and a null list falls back to the chart's
	 * row expressions from Generator. The evaluator walks one row index shared by all columns.
	 */
	public IDataRowExpressionEvaluator createEvaluator( List<String> expressions ) throws ChartException {
		if ( expressions == null )
			expressions = Generator.instance( )
					.getRowExpressions( chart, null, false );

		final Object[] columnData = getData( expressions.toArray( new String[expressions.size( )] ) );
		final Map<String, Object> map = new HashMap<String, Object>( );
		for ( int i = 0; i < expressions.size( ); i++ ) {
			map.put( expressions.get( i ), columnData[i] );
		}
		return new DataRowExpressionEvaluatorAdapter( ) {

			private int i;

			private Object[] column;

			public Object evaluate( String expression ) {
				column = (Object[]) map.get( expression );
				// A column shorter than the current row yields null for that row.
				if ( i >= column.length ) {
					return null;
				}
				return column[i];
			}

			public boolean first( ) {
				i = 0;
				if ( map.size( ) > 0 ) {
					// Takes the first value of a HashMap, so which column bounds the row count
					// depends on hash order.
					column = (Object[]) map.values( ).iterator( ).next( );
					if ( column == null || i > ( column.length - 1 ) ) {
						return false;
					}
					return true;
				}
				return false;
			}

			public boolean next( ) {
				// Stops at the last index of whichever column first or evaluate assigned most
				// recently.
				if ( column == null || i >= ( column.length - 1 ) ) {
					return false;
				}
				i++;
				return true;
			}

			public void close( ) {
			}

		};
	}
	
	/**
	 * Builds one JSON object per row, keyed by header name, and returns null when there are no
	 * headers.
	 */
	public JSONArray createJsonData( )
	{
		initData( );
		if ( headers == null || headers.length == 0 )
			return null;
		JSONArray jsonArray = new JSONArray( );
		Object[][] data = getData( headers );
		// The row count comes from the first header's column.
		for( int row = 0, rowCount = data[0].length; row < rowCount; row++ )
		{
			JSONObject json = new JSONObject( );
			for( int column = 0; column < data.length; column++ )
			{
				String columnName = headers[column];
				try
				{
					json.put( columnName, data[column][row] );
				}
				catch ( JSONException e )
				{
					e.printStackTrace();
				}
			}
			jsonArray.put( json );
		}
		return jsonArray;
	}

}
