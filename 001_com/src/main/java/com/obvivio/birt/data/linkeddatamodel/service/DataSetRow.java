/*
 * Pairs a column name with a date or time part decorator parsed from a string, and defines
 * equality on both so instances can be compared as keys. Names are compared through CompareUtil
 * and decorators by enum identity.
 */
package com.obvivio.birt.data.linkeddatamodel.service;

import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

import org.eclipse.birt.data.engine.olap.data.util.CompareUtil;

public class DataSetRow
{
	private String columnName;
	private IColumnMeta.ColumnDecorator decorator;
	
	public DataSetRow(String columnName, String decorator)
	{
		this.columnName = columnName;
		this.decorator = getDecorator(decorator);
	}
	
	public String getColumnName( )
	{
		return columnName;
	}
	
	public IColumnMeta.ColumnDecorator getDecorator( )
	{
		return decorator;
	}

	public int hashCode( )
	{
		// A constant hash stays consistent with equals whatever fields it compares; every instance
		// falls into the same hash bucket.
		return 0;
	}

	public boolean equals( Object o )
	{		
		if( !(o instanceof DataSetRow) || o == null )
			return false;
		DataSetRow other = (DataSetRow)o;
		// Enum constants are unique, so == on decorators is enough.
		return CompareUtil.compare( other.getColumnName( ), getColumnName( ) ) == 0 && 
			   other.getDecorator( ) == getDecorator( );
	}
		
	private IColumnMeta.ColumnDecorator getDecorator(String decorator)
	{
		// Matching is exact and case-sensitive; null and any unrecognised text, such as "year",
		// both map to NONE.
		if ( decorator == null )
			return IColumnMeta.ColumnDecorator.NONE;
		if ( "Year".equals( decorator ) )
			return IColumnMeta.ColumnDecorator.YEAR;
		else if ( "Quarter".equals( decorator ) )
			return IColumnMeta.ColumnDecorator.QUARTER;
		else if ( "Month".equals( decorator ) )
			return IColumnMeta.ColumnDecorator.MONTH;
		else if ( "DayOfMonth".equals( decorator ) )
			return IColumnMeta.ColumnDecorator.DAYOFMONTH;
		else if ( "DayOfWeek".equals( decorator ) )
			return IColumnMeta.ColumnDecorator.DAYOFWEEK;
		else if ( "DayOfYear".equals( decorator ) )
			return IColumnMeta.ColumnDecorator.DAYOFYEAR;
		else if ( "WeekOfMonth".equals( decorator ) )
			return IColumnMeta.ColumnDecorator.WEEKOFMONTH;
		else if ( "WeekOfYear".equals( decorator ) )
			return IColumnMeta.ColumnDecorator.WEEKOFYEAR;
		else if ( "Hour".equals( decorator ) )
			return IColumnMeta.ColumnDecorator.HOUR;
		else if ( "Minute".equals( decorator ) )
			return IColumnMeta.ColumnDecorator.MINUTE;
		else if ( "Second".equals( decorator ) )
			return IColumnMeta.ColumnDecorator.SECOND;
		return IColumnMeta.ColumnDecorator.NONE;
	}
}
