package com.obvivio.birt.data.linkeddatamodel.api.server;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

import java.util.Set;

/**
 * The view of a linked data model a query is built on.
 */
public interface IQueryElementProvider
{
	/**
	 * The links a query built on this view can join along, the same kind of set that TabularQuery
	 * takes.
	 */
	Set<ILinkDefinition> getLinks( );

	/**
	 * The query column of an alias column.
	 */
	IColumnMeta getColumnMeta( IAliasColumnDefinition column ) throws LinkedDataModelException;
}
