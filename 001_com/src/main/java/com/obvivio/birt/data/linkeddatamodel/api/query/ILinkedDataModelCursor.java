package com.obvivio.birt.data.linkeddatamodel.api.query;

/**
 * The result of a query over a linked data model: a tabular or a multidimensional cursor.
 */
public interface ILinkedDataModelCursor
{
}
