package com.obvivio.birt.data.linkeddatamodel.api;

import org.eclipse.birt.data.engine.core.DataException;

/**
 * Builds the dictionary and code index of a data set, then gives its rows as codes.
 */
public interface IDataSetDataFeeder
{
	void constructIndexAndDictionary( ) throws DataException;

	/**
	 * One code per column, each read through getDataDictionary.
	 */
	int[] next( );

	void close( );

	IDataSetDataDictionary getDataDictionary( );

	int getNumberOfColumn( );
}
