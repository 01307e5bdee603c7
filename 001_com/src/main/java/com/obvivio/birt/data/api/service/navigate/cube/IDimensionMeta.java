/*
 * Describes one cube dimension by its name, its level metadata and the underlying engine dimension
 * object.
 */
package com.obvivio.birt.data.api.service.navigate.cube;

import java.util.List;

import org.eclipse.birt.data.engine.olap.data.api.cube.IDimension;

/**
 * Interface to access Dimension metadata.
 * 
 */
public interface IDimensionMeta {

	public String getName( );

	public List<ILevelMeta> getLevels( );
	
	public IDimension getDimension( );
}
