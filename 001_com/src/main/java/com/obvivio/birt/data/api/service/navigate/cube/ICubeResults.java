package com.obvivio.birt.data.api.service.navigate.cube;

import com.obvivio.birt.data.api.service.navigate.ITableNavigator;

import java.io.IOException;

import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.olap.api.ICubeQueryResults;

/**
 * Interface to access data and metadata in olap cube.
 * 
 * API cautions:
 * (1). This interface by itself is not designed to be thread safe. 
 * (2). close() method must be called when using a result
 * 
 */

public interface ICubeResults extends ICubeQueryResults
{

	/**
	 * Returns the fact table navigator and the cube metadata for this result. Close the navigator,
	 * and the result itself, when done.
	 */
	public ITableNavigator getFactTable() throws DataException, IOException;
	
	public ICubeMeta getMeta() throws DataException;
	
	
}
