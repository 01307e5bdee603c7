/*
 * Fixes the run-length descriptor for integer blocks at a 3-byte run-length width and a 5-byte
 * value width.
 */
package com.obvivio.birt.data.storage.column.block.impl;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.birt.data.engine.core.DataException;

public class RLEIntegerBlockDescriptor extends RLEBlockDescriptor 
{
	private final static short INT_VALUE_SIZE = 5;
	public final static HashMap<String, Object> DEFAULT_OPTIONS = new HashMap<String, Object>( );
	
	static{
		DEFAULT_OPTIONS.put( RLEBlockDescriptor.VALUE_SIZE, INT_VALUE_SIZE );
		DEFAULT_OPTIONS.put( RLEBlockDescriptor.RUNLENGTH_SIZE, (short)3 );
	}
	
	public RLEIntegerBlockDescriptor( Map<String, Object> options ) throws DataException
	{
		super( DEFAULT_OPTIONS );
	}

	public RLEIntegerBlockDescriptor( byte[] descriptor ) throws DataException
	{
		super( descriptor );
		// The byte form restores only stored ranges, so this resets the widths for later ids to
		// the integer defaults.
		setOption( DEFAULT_OPTIONS );
	}
}
