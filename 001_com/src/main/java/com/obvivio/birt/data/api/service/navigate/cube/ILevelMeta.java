/*
 * Describes one dimension level by its name, its attribute metadata and its key metadata.
 */
package com.obvivio.birt.data.api.service.navigate.cube;

import java.util.List;

/**
 * Interface to access Level metadata.
 * 
 */
public interface ILevelMeta {
	public String getName();
	
	public List<ILevelAttributeMeta> getAttributes();
	
	public List<ILevelKeyMeta> getKeys();
}
