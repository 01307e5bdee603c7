/*
 * Holds an access control list of strings, built from a list or comma-separated text.
 */
package com.obvivio.birt.data.api;

import java.util.ArrayList;
import java.util.List;

public class Security implements ISecurity{
	private List<String> acls = new ArrayList<String>( );
	public Security( List<String> acls )
	{
		this.acls.addAll(acls);
	}
	
	public Security( String acls )
	{
		// Null text leaves the list empty.
		if(acls == null)
		{
			return;
		}
		// Entries are uppercased, split on commas, trimmed, and blanks skipped; for example " a,
		// ,b" gives [A, B].
		acls = acls.toUpperCase();
		String[] aclparts = acls.split(",");
		for(int i =0;i<aclparts.length;i++)
		{
			if(aclparts[i] == null)
			{
				continue;
			}
			else
			{
				if(aclparts[i].trim().length() == 0)
				{
					continue;
				}
			}
			this.acls.add( aclparts[i].trim( ) );
		}
	}
	
	public List<String> getACLs( )
	{
		return acls;
	}
}
