package com.obvivio.birt.data.impl.datamart;

import java.util.List;
import java.util.Map;

/**
 * A holder class for measure ACL.
 */
public class MeasureACLHolder extends ACLHolder
{

	/**
	 * Constructor.
	 * 
	 * @param name
	 * @param acl
	 * @param roleIndex
	 */
	public MeasureACLHolder( String name, List<String> acl,
			Map<String, Integer> roleIndex )
	{
		// Adds no state of its own; both constructors defer to ACLHolder.
		super( name, acl, roleIndex );
	}

	/**
	 * Constructor.
	 * 
	 * @param rowEntry
	 * @param name
	 */
	public MeasureACLHolder( List<Integer> rowEntry, String name )
	{
		super( rowEntry, name );
	}

}
