/*
 * Wraps a named cube so callers can get a fact-table navigator or a metadata view of it. Neither
 * result is cached, so each call builds a new object.
 */
package com.obvivio.birt.data.impl.service.navigate.cube;

import com.obvivio.birt.data.api.service.navigate.ITableNavigator;
import com.obvivio.birt.data.api.service.navigate.cube.ICubeData;
import com.obvivio.birt.data.api.service.navigate.cube.ICubeMeta;

import java.io.IOException;

import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.olap.data.api.cube.ICube;
import org.eclipse.birt.data.engine.olap.data.impl.Cube;

/**
 * Implementation of cube data interface.
 */

public class CubeData implements ICubeData
{
    private ICube cube;
    private String cubeName;
    
    public CubeData( String cubeName, ICube cube)
    {
        this.cube = cube;
        this.cubeName = cubeName;
    }
    
    public ITableNavigator getFactTable( )
    		throws DataException, IOException
    {
        // The cube must be a Cube instance or this cast throws ClassCastException. The navigator
        // gets the shared buffer size of 10000 from Constants.
        return new FactTableNavigator( cubeName,(Cube)cube, Constants.FACTTABLE_NAVIGATOR_BUFFER_SIZE );
    }

    public ICubeMeta getMeta()
    {
        return new CubeMeta( cubeName, cube );
    }
}
