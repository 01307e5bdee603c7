/*
 * Builds and splits the "column/ATTRIBUTE" names given to date parts of a column, and decides from
 * a column's decorate type whether it is such a date part.
 */
package com.obvivio.birt.data.linkeddatamodel.service.util;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

import org.eclipse.birt.data.engine.core.DataException;

public class LinkedDataSetColumnUtil 
{
	public static final String LEVEL_SEPARATOR = "/";
	
	/**
	 * Date parts get the suffixed name, e.g. Date1 decorated MONTH gives "Date1/MONTH"; other
	 * columns keep their plain name.
	 */
	public static String getColumnName( IColumnMeta column ) throws DataException
	{
		try {
			if ( isDateColumn( column ) )
				return getDateColumnName( column.getName( ), column.getDecorateType( ).name( ) );
			else
				return column.getName( );
		} catch (LinkedDataModelException e) {
			throw DataException.wrap( e );
		}
	}
	
	public static String getDateColumnName( String columnName, String attribute )
	{
		return columnName + LEVEL_SEPARATOR + attribute.toUpperCase( );
	}
	
	/**
	 * Splits at every "/", so "Date1/MONTH" gives ["Date1", "MONTH"].
	 */
	public static String[] extractDateColumnName( String name )
	{
		return name.split( LEVEL_SEPARATOR );
	}
	
	public static boolean isDateColumn( IColumnMeta columnMeta ) throws DataException
	{
		try 
		{
			// Only the eleven time-part types below count as date parts.
			switch( columnMeta.getDecorateType( ) )
			{
				case YEAR:
				case QUARTER:
				case MONTH:
				case DAYOFYEAR:
				case DAYOFMONTH:
				case DAYOFWEEK:
				case WEEKOFMONTH:
				case WEEKOFYEAR:
				case HOUR:
				case MINUTE:
				case SECOND:
					return true;
				default:
					return false;
			}
		} 
		catch ( LinkedDataModelException e ) 
		{
			throw DataException.wrap( e );
		}
	}
}
