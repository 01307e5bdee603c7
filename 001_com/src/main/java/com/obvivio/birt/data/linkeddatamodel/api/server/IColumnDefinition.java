package com.obvivio.birt.data.linkeddatamodel.api.server;

import java.util.List;

/**
 * A column of a data set definition, or a composite of several columns.
 */
public interface IColumnDefinition
{
	String getName( );

	/**
	 * A composite ColumnDefinition gives -1 here.
	 */
	int getDataType( );

	IDataSetDefinition getDataSet( );

	/**
	 * The parts of a composite column; empty for a plain column.
	 */
	List<IColumnDefinition> getCompositeColumns( );
}
