package com.obvivio.birt.data.impl.service.navigate.cube;

/**
 * Holds shared constants for the cube navigation classes and has no instance state.
 */
public class Constants
{
	//Separator used in native names.
	static public final char NATIVE_NAME_SEPARATOR = '.';
	//The buffer size of FactTableNavigator.
	static public final int  FACTTABLE_NAVIGATOR_BUFFER_SIZE = 10000;
	
}
