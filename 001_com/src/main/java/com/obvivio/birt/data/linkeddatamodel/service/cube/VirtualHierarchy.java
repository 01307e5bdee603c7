/*
 * Holds a named hierarchy over a level array supplied by the caller and returns that same array
 * from getLevels. close clears the array's entries and drops it, so getLevels returns null
 * afterward.
 */
package com.obvivio.birt.data.linkeddatamodel.service.cube;

import java.io.IOException;

import org.eclipse.birt.data.engine.olap.data.api.ILevel;
import org.eclipse.birt.data.engine.olap.data.api.cube.IHierarchy;

public class VirtualHierarchy implements IHierarchy
{

	private String name;
	private ILevel[] levels;
	
	public VirtualHierarchy( String name, ILevel[] levels )
	{
		this.name = name;
		this.levels = levels;
	}
	
	public String getName( )
	{
		return name;
	}

	public ILevel[] getLevels( )
	{
		return levels;
	}

	/**
	 * Size is not supported for this hierarchy.
	 */
	public int size( )
	{
		throw new UnsupportedOperationException( );
	}

	public void close( ) throws IOException
	{
		for( int i = 0 ; i<levels.length; i++ )
			levels[i] = null;
		levels = null;
	}
}
