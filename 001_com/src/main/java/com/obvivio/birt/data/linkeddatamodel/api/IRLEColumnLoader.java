package com.obvivio.birt.data.linkeddatamodel.api;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

/**
 * A column read run by run: each run is a code over an inclusive range of rows.
 */
public interface IRLEColumnLoader extends IBaseColumnLoader
{
	boolean next( ) throws LinkedDataModelException;

	int getValue( );

	/**
	 * Runs are inclusive. For example, a run over rows 0 to 4 with code 2 covers five rows.
	 */
	int getBoundaryStart( ) throws LinkedDataModelException;

	int getBoundaryEnd( ) throws LinkedDataModelException;

	/**
	 * The number of runs, or -1 when it is not known.
	 */
	int getEntryCount( ) throws LinkedDataModelException;
}
