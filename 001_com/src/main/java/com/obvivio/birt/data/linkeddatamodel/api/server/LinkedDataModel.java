/*
 * Holds a model's id, name, alias data sets and links as given, plus a set of drill paths that
 * setDrillPath replaces whole.
 */
package com.obvivio.birt.data.linkeddatamodel.api.server;

import java.util.HashSet;
import java.util.Set;

public class LinkedDataModel implements ILinkedDataModelDefinition
{
	private String uniqueId;
	private String name;
	private Set<IAliasDataSetDefinition> dataSets;
	private Set<ILinkDefinition> links;
	/**
	 * Starts as an empty set, so getDrillPath returns an empty set rather than null when no drill
	 * paths were set.
	 */
	private Set<IDrillPathDefinition> drillPath = new HashSet<IDrillPathDefinition>( );

	public LinkedDataModel( String uniqueId, String name, Set<IAliasDataSetDefinition> dataSets,
			Set<ILinkDefinition> links )
	{
		this.uniqueId = uniqueId;
		this.name = name;
		this.dataSets = dataSets;
		this.links = links;
	}

	public void setDrillPath( Set<IDrillPathDefinition> drillPath )
	{
		// Replaces the set rather than adding to it. Passing null makes getDrillPath return null.
		this.drillPath = drillPath;
	}

	public String getUniqueId( )
	{
		return this.uniqueId;
	}

	public String getName( )
	{
		return this.name;
	}

	public Set<IAliasDataSetDefinition> getDataSets( )
	{
		return this.dataSets;
	}

	public Set<ILinkDefinition> getLinks( )
	{
		return this.links;
	}

	public Set<IDrillPathDefinition> getDrillPath( )
	{
		return this.drillPath;
	}
}
