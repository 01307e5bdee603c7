package com.obvivio.birt.data.linkeddatamodel.api.query;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

import java.util.List;

/**
 * One edge of a multidimensional query.
 */
public interface IEdgeDefinition
{
	/**
	 * The level columns of the edge, outer to inner.
	 */
	List<IColumnMeta> getGroupColumns( ) throws LinkedDataModelException;
}
