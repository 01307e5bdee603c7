/*
 * Gives access to one cube's fact data as a row navigator and to its dimension and measure
 * metadata.
 */
package com.obvivio.birt.data.api.service.navigate.cube;

import com.obvivio.birt.data.api.service.navigate.ITableNavigator;

import java.io.IOException;

import org.eclipse.birt.data.engine.core.DataException;

/**
 * Interface for cube data.
 *
 */
public interface ICubeData {

	public ITableNavigator getFactTable( ) throws DataException, IOException;

	public ICubeMeta getMeta( );
}
