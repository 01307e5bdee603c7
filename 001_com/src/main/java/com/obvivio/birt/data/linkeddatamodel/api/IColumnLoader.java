package com.obvivio.birt.data.linkeddatamodel.api;

/**
 * A column loaded as one dictionary code per row.
 */
public interface IColumnLoader extends IBaseColumnLoader
{
	/**
	 * Entry i is the dictionary code of row i.
	 */
	int[] getColumn( );
}
