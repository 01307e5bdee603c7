/*
 * Exposes a cube dimension's name and the levels of its hierarchy as metadata objects, and keeps
 * the wrapped dimension for callers that need it.
 */
package com.obvivio.birt.data.impl.service.navigate.cube;

import com.obvivio.birt.data.api.service.navigate.cube.IDimensionMeta;
import com.obvivio.birt.data.api.service.navigate.cube.ILevelMeta;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.data.engine.olap.data.api.ILevel;
import org.eclipse.birt.data.engine.olap.data.api.cube.IDimension;

/**
 * Implement {@link IDimensionMeta}
 */
public class DimensionMeta extends NamedObject implements IDimensionMeta
{
	private IDimension dimension;
	
	public DimensionMeta(IDimension dimension)
	{
		super(dimension.getName());
		this.dimension = dimension;
	}
	/**
	 * Builds a fresh list on every call, with one LevelMeta per hierarchy level in hierarchy
	 * order, each tagged with this dimension's name.
	 */
	public List<ILevelMeta> getLevels( )
	{
		List<ILevelMeta> levelMetaList = new ArrayList<ILevelMeta>( );
		ILevel[] levels = dimension.getHierarchy().getLevels();
		for(int i=0;i<levels.length;i++)
		{
			levelMetaList.add(new LevelMeta(name,levels[i]));
		}
		return levelMetaList;
	}
	
	public IDimension getDimension()
	{
		return dimension;
	}


}
