/*
 * Answers the aggregation engine's lookups on a VirtualCube. A member is found by handing the
 * position to the VirtualDimension, which returns that row's members, one per level. Dimension and
 * level indexes come from linear, case-sensitive name searches over the cube's dimensions and each
 * dimension's hierarchy levels; an unknown name gives -1.
 */
package com.obvivio.birt.data.linkeddatamodel.service.cube;

import java.io.IOException;

import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.olap.data.api.ILevel;
import org.eclipse.birt.data.engine.olap.data.api.cube.IDimension;
import org.eclipse.birt.data.engine.olap.data.impl.aggregation.ICubeDimensionReader;
import org.eclipse.birt.data.engine.olap.data.impl.dimension.Member;

/**
 * Dimension reader of a VirtualCube. A position is a fact table row id, as
 * VirtualDataSetFromOriginalCube reports it, and is resolved to the dimension row that owns it.
 */
public class VirtualCubeDimensionReader implements ICubeDimensionReader
{
	private VirtualCube cube;

	public VirtualCubeDimensionReader( VirtualCube cube )
	{
		this.cube = cube;
	}

	public Member getLevelMember( int dimIndex, int levelIndex, int position )
			throws IOException, DataException
	{
		// The array from getMemberByRowId is indexed by level, outermost first.
		return ( (VirtualDimension) cube.getDimesions( )[dimIndex] ).getMemberByRowId( position )[levelIndex];
	}

	/**
	 * The members of the levels 0 to levelIndex.
	 */
	public Member[] getLevelMembers( int dimIndex, int levelIndex, int position )
			throws IOException, DataException
	{
		// Copies the first levelIndex + 1 members: for levelIndex 1, the members of levels 0 and
		// 1.
		Member[] members = ( (VirtualDimension) cube.getDimesions( )[dimIndex] ).getMemberByRowId( position );
		Member[] result = new Member[levelIndex + 1];
		System.arraycopy( members, 0, result, 0, levelIndex + 1 );
		return result;
	}

	public IDimension getDimension( String dimensionName )
	{
		int index = getDimensionIndex( dimensionName );
		// A -1 from the name search becomes null.
		return index < 0 ? null : cube.getDimesions( )[index];
	}

	public int getDimensionIndex( String dimensionName )
	{
		IDimension[] dimensions = cube.getDimesions( );
		for ( int i = 0; i < dimensions.length; i++ )
		{
			if ( dimensions[i].getName( ).equals( dimensionName ) )
				return i;
		}
		return -1;
	}

	public int getLevelIndex( String dimensionName, String levelName )
	{
		IDimension dimension = getDimension( dimensionName );
		if ( dimension == null )
			return -1;
		ILevel[] levels = dimension.getHierarchy( ).getLevels( );
		for ( int i = 0; i < levels.length; i++ )
		{
			if ( levels[i].getName( ).equals( levelName ) )
				return i;
		}
		return -1;
	}

	public int getlowestLevelIndex( String dimensionName )
	{
		// The last level of the hierarchy: with three levels, 2.
		return getDimension( dimensionName ).getHierarchy( ).getLevels( ).length - 1;
	}
}
