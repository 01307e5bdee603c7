package com.obvivio.birt.data.api;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class SecurityTest
{
	/**
	 * A comma separated list gives upper case entries without the blanks around them; empty
	 * entries are left out.
	 */
	@Test
	public void splitsTheAclList( )
	{
		assertEquals( Arrays.asList( "A", "B" ), new Security( "a, b,, " ).getACLs( ) );
		// A null list gives no ACLs rather than failing.
		assertEquals( 0, new Security( (String) null ).getACLs( ).size( ) );
	}
}
