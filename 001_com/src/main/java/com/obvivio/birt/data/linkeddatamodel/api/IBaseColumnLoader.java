package com.obvivio.birt.data.linkeddatamodel.api;

/**
 * A loaded column, whose codes refer to its dictionary.
 */
public interface IBaseColumnLoader
{
	/**
	 * The dictionary whose value indexes are this column's codes.
	 */
	IColumnDictionary getDictionary( );
}
