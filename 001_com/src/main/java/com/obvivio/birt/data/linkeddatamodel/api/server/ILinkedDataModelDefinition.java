package com.obvivio.birt.data.linkeddatamodel.api.server;

import java.util.Set;

/**
 * A linked data model: alias data sets joined by links, with drill paths.
 */
public interface ILinkedDataModelDefinition
{
	String getUniqueId( );

	String getName( );

	Set<IAliasDataSetDefinition> getDataSets( );

	Set<ILinkDefinition> getLinks( );

	/**
	 * LinkedDataModel gives an empty set here until setDrillPath is called.
	 */
	Set<IDrillPathDefinition> getDrillPath( );
}
