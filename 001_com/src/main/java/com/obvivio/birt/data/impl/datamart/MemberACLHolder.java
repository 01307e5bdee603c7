package com.obvivio.birt.data.impl.datamart;

import java.util.List;
import java.util.Map;

/**
 * A holder class for member ACL.
 */
public class MemberACLHolder extends ACLHolder
{

	/**
	 * LevelACLHolder rejects a second member with the same name.
	 */
	public MemberACLHolder( String name, List<String> acl,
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
	public MemberACLHolder( List<Integer> rowEntry, String name )
	{
		super( rowEntry, name );
	}
}
