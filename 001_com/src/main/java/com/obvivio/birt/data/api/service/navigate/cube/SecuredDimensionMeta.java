/*
 * Wraps a dimension's metadata and builds its level list on each getLevels call, keeping only the
 * levels the user may see under the dimension's ACL holder. The name reported comes from the
 * wrapped dimension.
 */
package com.obvivio.birt.data.api.service.navigate.cube;

import com.obvivio.birt.data.impl.datamart.DimensionACLHolder;
import com.obvivio.birt.data.impl.datamart.LevelACLHolder;
import com.obvivio.birt.data.impl.service.navigate.cube.LevelMeta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.birt.data.engine.olap.api.query.NamedObject;
import org.eclipse.birt.data.engine.olap.data.api.ILevel;
import org.eclipse.birt.data.engine.olap.data.api.cube.IDimension;

public class SecuredDimensionMeta extends NamedObject implements IDimensionMeta {

	private List<Integer> userACL;
	private IDimension dimension;

	private DimensionACLHolder aclHolder;

	public SecuredDimensionMeta(IDimension dimension, List<Integer> userACL,
			DimensionACLHolder aclHolder) {
		super(dimension.getName());
		this.dimension = dimension;
		this.userACL = userACL;
		this.aclHolder = aclHolder;
	}

	public List<ILevelMeta> getLevels() {
		List<ILevelMeta> levelMetaList = new ArrayList<ILevelMeta>();
		
		LevelACLHolder lvlHolder ;
		ILevel[] levels  = dimension.getHierarchy().getLevels();
		for(int i = 0;i < levels.length; i++)
		{
			// Check security.
			if((aclHolder.getLevel(levels[i].getName()) == null) || (lvlHolder = aclHolder.getLevel(levels[i].getName())).getACLs().isEmpty() || (!Collections.disjoint(userACL, lvlHolder.getACLs()))){
				ILevelMeta levelMeta = new LevelMeta(dimension.getName(), levels[i]);
				levelMetaList.add(levelMeta);	
			}
		}
		return levelMetaList;
	}
	
	public IDimension getDimension()
	{
		return this.dimension;
	}

}
