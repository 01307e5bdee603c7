package com.obvivio.birt.data.api.service.navigate.cube;

import java.util.List;

/**
 * Interface to access metadata of cube.
 * 
 */
public interface ICubeMeta {

	List<IDimensionMeta> getDimensions( );

	List<IMeasureMeta> getMeasures( );

	/**
	 * Calculated measures are kept apart from the measures in getMeasures.
	 */
	List<IMeasureMeta> getCalculatedMeasure( );
}
