/*
 * Maps each column of a data set between its values and the integer codes (ecodes) that rows are
 * given as. Columns are addressed by position, which getColumnPosition and getColumnName translate
 * to and from names.
 */
package com.obvivio.birt.data.linkeddatamodel.api;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

/**
 * The sorted value dictionaries of the columns of one data set.
 */
public interface IDataSetDataDictionary
{
	Object getColumnValue( int columnPosition, int ecode ) throws LinkedDataModelException;

	int getColumnEcode( int columnPosition, Comparable columnValue ) throws LinkedDataModelException;

	int getColumnCount( );

	int getColumnType( int columnPosition ) throws LinkedDataModelException;

	int getColumnValueCount( int columnPosition ) throws LinkedDataModelException;

	int getColumnPosition( String columnName ) throws LinkedDataModelException;

	String getColumnName( int position ) throws LinkedDataModelException;

	int[] getAdjacent( int columnPosition, Comparable columnValue ) throws LinkedDataModelException;

	long getSize( ) throws LinkedDataModelException;
}
