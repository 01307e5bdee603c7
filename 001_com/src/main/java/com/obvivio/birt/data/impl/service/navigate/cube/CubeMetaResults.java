/*
 * Meets the cube results interface without any behaviour: every getter returns null, and cancel,
 * close and setName do nothing. Callers must therefore handle null from getFactTable, getMeta,
 * getCubeCursor, getID and getName.
 */
package com.obvivio.birt.data.impl.service.navigate.cube;

import com.obvivio.birt.data.api.service.navigate.ITableNavigator;
import com.obvivio.birt.data.api.service.navigate.cube.ICubeMeta;
import com.obvivio.birt.data.api.service.navigate.cube.ICubeResults;

import java.io.IOException;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.olap.api.ICubeCursor;

public class CubeMetaResults implements ICubeResults
{
	public ITableNavigator getFactTable( ) throws DataException, IOException
	{
		return null;
	}

	public ICubeMeta getMeta( ) throws DataException
	{
		return null;
	}

	public void cancel( )
	{
	}

	public ICubeCursor getCubeCursor( ) throws DataException
	{
		return null;
	}

	public void close( ) throws BirtException
	{
	}

	public String getID( )
	{
		return null;
	}

	public String getName( )
	{
		return null;
	}

	/**
	 * The given name is dropped, so getName still returns null afterwards.
	 */
	public void setName( String name )
	{
	}
}
