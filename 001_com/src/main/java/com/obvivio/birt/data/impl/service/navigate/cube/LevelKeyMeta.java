/*
 * Metadata for one level key: its name, a changeable data type, and a native name of
 * dimension.level.key; for example dimension D, level L and key K give "D.L.K".
 */
package com.obvivio.birt.data.impl.service.navigate.cube;

import com.obvivio.birt.data.api.service.navigate.cube.ILevelKeyMeta;

public class LevelKeyMeta extends NamedObject implements ILevelKeyMeta
{
	private int dataType;
	/**
	 * Kept only to build the qualified native name.
	 */
	private String dimensionName, levelName;
	
	public LevelKeyMeta( String dimensionName, String levelName, String keyName, int dataType ) {
		super( keyName );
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
