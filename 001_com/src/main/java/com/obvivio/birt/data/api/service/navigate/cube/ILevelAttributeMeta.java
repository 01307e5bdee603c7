package com.obvivio.birt.data.api.service.navigate.cube;

/**
 * Interface to access attribute metadata.
 * 
 */
public interface ILevelAttributeMeta extends ITypedCubeMetaObject,
		INamedCubeMetaObject {

}
