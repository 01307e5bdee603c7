package com.obvivio.birt.data.linkeddatamodel.api.server;

import java.util.Set;

/**
 * The view of a linked data model a query is built on.
 */
public interface IQueryElementProvider
{
	Set<ILinkDefinition> getLinks( );
}
