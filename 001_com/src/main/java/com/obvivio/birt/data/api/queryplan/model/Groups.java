/*
 * Wraps a query's groups in the query plan model with one push-down flag for all of them, apart
 * from Group's per-group sortKeyPushDown. Groups keep insertion order, and equals compares the
 * flag and the list.
 */
package com.obvivio.birt.data.api.queryplan.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The groups of a query.
 */
public class Groups implements IModelNode
{

	private boolean pushDownable;
	private List<Group> groups = new ArrayList<Group>( );

	public boolean isPushDownable( )
	{
		return pushDownable;
	}

	public void setPushDownable( boolean pushDownable )
	{
		this.pushDownable = pushDownable;
	}

	public void addGroup( Group group )
	{
		groups.add( group );
	}

	public List<Group> getGroups( )
	{
		return groups;
	}

	@Override
	public int hashCode( )
	{
		return Objects.hash( pushDownable, groups );
	}

	@Override
	public boolean equals( Object obj )
	{
		if ( this == obj )
			return true;
		// Only an exact class match is equal, as in AggrFunction.
		if ( obj == null || getClass( ) != obj.getClass( ) )
			return false;
		Groups other = (Groups) obj;
		return pushDownable == other.pushDownable
				&& Objects.equals( groups, other.groups );
	}

	/**
	 * Yields the groups in insertion order, or an empty array when none were added; the flag is
	 * not a child.
	 */
	public IModelNode[] getChildren( )
	{
		List<IModelNode> children = new ArrayList<IModelNode>( );
		children.addAll( groups );
		return children.toArray( new IModelNode[0] );
	}
}
