package com.obvivio.birt.data.api.service.navigate.cube;

/**
 * Interface to access measure metadata.
 * 
 */
public interface IMeasureMeta extends ITypedCubeMetaObject,
		INamedCubeMetaObject {

}
