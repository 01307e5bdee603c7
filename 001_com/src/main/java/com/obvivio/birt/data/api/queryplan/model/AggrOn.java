package com.obvivio.birt.data.api.queryplan.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The names of the groups an aggregation runs on, in order; duplicates are kept.
 */
public class AggrOn implements IModelNode
{

	/**
	 * Order counts for equality. getGroupNames returns this same list, so changes made through it
	 * change equals and hashCode.
	 */
	private List<String> groupNames = new ArrayList<String>( );

	public void addGroupName( String groupName )
	{
		groupNames.add( groupName );
	}

	public List<String> getGroupNames( )
	{
		return groupNames;
	}

	@Override
	public int hashCode( )
	{
		return Objects.hash( groupNames );
	}

	@Override
	public boolean equals( Object obj )
	{
		if ( this == obj )
			return true;
		// Only an exact class match is equal, as in AggrFunction.
		if ( obj == null || getClass( ) != obj.getClass( ) )
			return false;
		AggrOn other = (AggrOn) obj;
		return Objects.equals( groupNames, other.groupNames );
	}

	public IModelNode[] getChildren( )
	{
		return new IModelNode[0];
	}
}
