package com.obvivio.birt.data.linkeddatamodel.api.server;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IBaseColumnLoader;

/**
 * Loads a column of a data set stored in a data mart.
 */
public interface IColumnLoaderCreator
{
	/**
	 * The cache server calls this on a miss. The loader returned may be per-row or run-length.
	 */
	IBaseColumnLoader createColumn( IColumnDefinition column ) throws LinkedDataModelException;
}
