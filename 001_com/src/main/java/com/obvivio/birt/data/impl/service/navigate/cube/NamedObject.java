package com.obvivio.birt.data.impl.service.navigate.cube;

/**
 * Base of the cube meta classes: holds the name, which subclasses read directly.
 */
public class NamedObject
{
	/**
	 * Set only in the constructor here, but subclasses may assign it directly.
	 */
	protected String name;

	public NamedObject( String name )
	{
		this.name = name;
	}

	public String getName( )
	{
		return name;
	}
}
