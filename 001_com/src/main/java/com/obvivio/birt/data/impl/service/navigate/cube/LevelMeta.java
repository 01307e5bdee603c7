/*
 * Wraps one ILevel of a named dimension and builds new key and attribute metadata lists from it on
 * each call. Each entry is tagged with the dimension and this level's name, so its native name
 * reads dimension.level.member.
 */
package com.obvivio.birt.data.impl.service.navigate.cube;

import com.obvivio.birt.data.api.service.navigate.cube.ILevelAttributeMeta;
import com.obvivio.birt.data.api.service.navigate.cube.ILevelKeyMeta;
import com.obvivio.birt.data.api.service.navigate.cube.ILevelMeta;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.data.engine.olap.data.api.ILevel;

public class LevelMeta extends NamedObject implements ILevelMeta
{
	private String dimensionName;
	private ILevel level;
	
	public LevelMeta( String dimensionName, ILevel level )
	{
		super( level.getName( ) );
		this.level = level;
		this.dimensionName = dimensionName;
	}

	/**
	 * Builds a new list on each call, with each entry's data type read from the level by attribute
	 * name.
	 */
	public List<ILevelAttributeMeta> getAttributes( ) {
		List<ILevelAttributeMeta> attributeMetaList = new ArrayList<ILevelAttributeMeta>( );

		String[] attrNames = level.getAttributeNames( );
		// A null attribute-name array yields an empty list.
		for( int i = 0; attrNames!=null && i < attrNames.length; i++ ) {
			attributeMetaList.add( new LevelAttributeMeta( dimensionName, name, attrNames[i],
					level.getAttributeDataType( attrNames[i] ) ) );
		}
		return attributeMetaList;
	}

	/**
	 * Builds a new list on each call from the level's key names, in their order, with each key's
	 * data type looked up by name.
	 */
	public List<ILevelKeyMeta> getKeys( ) {
		List<ILevelKeyMeta> keyMetaList = new ArrayList<ILevelKeyMeta>( );

		String[] keyNames = level.getKeyNames( );
		for( int i = 0; i < keyNames.length; i++ ) {
			keyMetaList.add( new LevelKeyMeta( dimensionName, name, keyNames[i], 
					level.getKeyDataType( keyNames[i] ) ) );
		}
		
		return keyMetaList;
	}
	
}
