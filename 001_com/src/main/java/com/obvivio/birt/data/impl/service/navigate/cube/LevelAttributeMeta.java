/*
 * Metadata for one level attribute: its name, a changeable data type, and a native name of
 * dimension.level.attribute; for example dimension D, level L and attribute A give "D.L.A".
 */
package com.obvivio.birt.data.impl.service.navigate.cube;

import com.obvivio.birt.data.api.service.navigate.cube.ILevelAttributeMeta;

public class LevelAttributeMeta extends NamedObject implements ILevelAttributeMeta
{

	/**
	 * Data type code as supplied by the level; setType can overwrite it.
	 */
	private int dataType;
	private String dimensionName, levelName;
	
	public LevelAttributeMeta( String dimensionName, String levelName, String attrName, int dataType ) {
		super( attrName );
		this.dimensionName = dimensionName;
		this.levelName = levelName;
		this.dataType = dataType;
	}
	
	public int getType( ) {
		return dataType;
	}

	public void setType( int type ) {
		dataType = type;
	}
	
	@Override
	public String getNativeName(){
		return dimensionName + '.' + levelName + '.' + name;
	}

}
