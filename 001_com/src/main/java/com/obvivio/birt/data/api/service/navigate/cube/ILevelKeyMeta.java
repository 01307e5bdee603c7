package com.obvivio.birt.data.api.service.navigate.cube;

/**
 * Interface to access key metadata.
 * 
 */
public interface ILevelKeyMeta extends ITypedCubeMetaObject, INamedCubeMetaObject {
	
}
