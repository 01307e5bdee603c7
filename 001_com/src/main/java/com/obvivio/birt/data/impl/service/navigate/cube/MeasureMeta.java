/*
 * Metadata for one measure: its name and a changeable data type. Its native name is the bare
 * measure name, without the dimension.level prefix that keys and attributes carry.
 */
package com.obvivio.birt.data.impl.service.navigate.cube;

import com.obvivio.birt.data.api.service.navigate.cube.IMeasureMeta;

public class MeasureMeta extends NamedObject implements IMeasureMeta
{
	private int dataType;

	public MeasureMeta( String measureName, int dataType ) {
		super( measureName );
		this.dataType = dataType;
	}
	
	public int getType( ){
		return dataType;
	}

	public void setType( int type ) {
		dataType = type;
		
	}

	@Override
	public String getNativeName( ) {
		return name;
	}

}
