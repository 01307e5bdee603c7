package com.obvivio.birt.data.api.service.navigate.cube;

/**
 * A public interface which should be implemented by all the cube meta objects
 * that have a data type, such as Measure, Attribute, etc.
 *
 */
public interface ITypedCubeMetaObject {

	/**
	 * The type can be set after creation, so it can change later.
	 */
	void setType(int type);

	/**
	 * Gets data type
	 *
	 * @return data type
	 */
	int getType();
}
