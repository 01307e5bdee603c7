package com.obvivio.birt.data.impl.datamart;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A holder class for level ACL.
 */
public class LevelACLHolder extends ACLHolder
{

	private List<MemberACLHolder> memberHolders = new ArrayList<MemberACLHolder>( );
	/**
	 * Holds the names in memberHolders. It is used to reject duplicates and is kept in step by
	 * addMemberACLHolder and removeMember.
	 */
	private Set<String> memberValues = new HashSet<String>( );
	/**
	 * Only setHasMemberACL changes this; adding or removing members does not.
	 */
	private boolean hasMemberACL = false;

	/**
	 * Constructor.
	 * 
	 * @param name
	 * @param acl
	 * @param roleIndex
	 */
	public LevelACLHolder( String name, List<String> acl,
			Map<String, Integer> roleIndex )
	{
		super( name, acl, roleIndex );
	}

	/**
	 * Constructor.
	 * 
	 * @param rowEntry
	 * @param name
	 */
	public LevelACLHolder( List<Integer> rowEntry, String name )
	{
		super( rowEntry, name );
	}

	/**
	 * Adds a member ACL holder, unless one with the same name was already
	 * added.
	 * 
	 * @param holder
	 *            the member ACL holder to be added.
	 */
	public void addMemberACLHolder( MemberACLHolder holder )
	{
		if ( !memberValues.contains( holder.getName( ) ) )
		{
			memberHolders.add( holder );
			memberValues.add( holder.getName( ) );
		}
	}

	/**
	 * Gets the member ACL holders under the level.
	 * 
	 * @return the member ACL holders under the level.
	 */
	public List<MemberACLHolder> getMemberHolders( )
	{
		// Returns the live list, not a copy; add members through addMemberACLHolder so
		// memberValues stays in step.
		return memberHolders;
	}

	/**
	 * Gets the accessible member values.
	 * 
	 * @return the accessible member values.
	 */
	public Set<String> getAccissibleMembers( )
	{
		// Returns the live set of added member names, not a copy.
		return memberValues;
	}

	/**
	 * Removes the specified member ACL holder.
	 * 
	 * @param holder
	 *            the member ACL holder to be removed.
	 */
	public void removeMember( MemberACLHolder holder )
	{
		memberHolders.remove( holder );
		memberValues.remove( holder.getName( ) );
	}

	public boolean hasMemberACL( )
	{
		return hasMemberACL;
	}

	public void setHasMemberACL( boolean hasMemberACL )
	{
		this.hasMemberACL = hasMemberACL;
	}
}
