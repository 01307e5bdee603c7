package com.obvivio.birt.data.linkeddatamodel.api.query;

import java.util.List;

/**
 * A group of a tabular query's rows on the values of a column.
 */
public interface IGroupDefinition
{
	IColumnMeta getColumn( );

	/**
	 * The direction on the group column itself.
	 */
	boolean isAsc( );

	List<ISortDefinition> getSorts( );
}
