package com.obvivio.birt.data.impl.datamart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A holder class for dimension ACL.
 */
public class DimensionACLHolder extends ACLHolder
{

	/**
	 * Keyed by level name; adding a level whose name already exists replaces the earlier holder.
	 */
	private Map<String, LevelACLHolder> levels = new HashMap<String, LevelACLHolder>( );

	/**
	 * Constructor.
	 * 
	 * @param name
	 *            the dimension name.
	 * @param acl
	 *            names of roles that have access to this dimension.
	 * @param roleIndex
	 *            role indexes map by role name.
	 */
	public DimensionACLHolder( String name, List<String> acl,
			Map<String, Integer> roleIndex )
	{
		super( name, acl, roleIndex );
	}

	/**
	 * Constructor.
	 * 
	 * @param rowEntry
	 * @param name
	 *            the dimension name.
	 */
	public DimensionACLHolder( List<Integer> rowEntry, String name )
	{
		super( rowEntry, name );
	}

	/**
	 * Gets a list of level ACL holders under the dimension.
	 * 
	 * @return a list of level ACL holders under the dimension.
	 */
	public List<LevelACLHolder> getLevels( )
	{
		// A copy, so changes to it do not affect the dimension; the order follows the HashMap, not
		// insertion.
		return new ArrayList<LevelACLHolder>( levels.values( ) );
	}

	/**
	 * Adds a level ACL holder to the dimension.
	 * 
	 * @param level
	 *            the ACL holder of the level to be added.
	 */
	public void addLevel( LevelACLHolder level )
	{
		levels.put( level.getName( ), level );
	}

	/**
	 * Gets the ACL holder of a given level under the dimension.
	 * 
	 * @param name
	 *            the name of the level.
	 * @return the ACL holder of a given level under the dimension.
	 */
	public LevelACLHolder getLevel( String name )
	{
		// Null when no level of that name was added.
		return levels.get( name );
	}

}
