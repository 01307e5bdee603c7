package com.obvivio.birt.data.api.service.navigate.cube;

/**
 * A public interface which all cube meta objects should extend. This makes sure
 * all of them should have two name.
 *
 */
public interface INamedCubeMetaObject {

	/**
	 * Gets name
	 *
	 * @return name
	 */
	String getName();

	/**
	 * Gets native Name
	 *
	 * @return nativeName
	 */
	String getNativeName();
}
