/*
 * Iterates a VirtualDimension held in memory. The only cursor state is the position, set by seek
 * or locate, and every read of a member, key or attribute goes through the dimension row at that
 * position. Level lookups search the hierarchy's levels by exact name and return -1 for an unknown
 * name. The StopSign argument is not kept.
 */
package com.obvivio.birt.data.linkeddatamodel.service.cube;

import java.io.IOException;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.impl.StopSign;
import org.eclipse.birt.data.engine.olap.data.api.IDimensionFilterDefn;
import org.eclipse.birt.data.engine.olap.data.api.IDimensionResultIterator;
import org.eclipse.birt.data.engine.olap.data.api.IDimensionSortDefn;
import org.eclipse.birt.data.engine.olap.data.api.ILevel;
import org.eclipse.birt.data.engine.olap.data.api.cube.IDimension;
import org.eclipse.birt.data.engine.olap.data.impl.dimension.Member;

/**
 * Iterates the rows of a VirtualDimension; a dimension position is the row's index in the
 * dimension.
 */
public class VirtualDimensionResultIterator implements IDimensionResultIterator
{
	private VirtualDimension dimension;
	private ILevel[] levels;
	/**
	 * Starts at 0, so reads before any seek see the first row.
	 */
	private int currentPosition;

	public VirtualDimensionResultIterator( IDimension dimension,
			StopSign stopSign )
	{
		// The dimension must be a VirtualDimension, or the cast throws ClassCastException.
		this.dimension = (VirtualDimension) dimension;
		this.levels = dimension.getHierarchy( ).getLevels( );
	}

	public IDimension getDimesion( )
	{
		return dimension;
	}

	public ILevel[] getLevels( )
	{
		return levels;
	}

	public int getLevelIndex( String levelName )
	{
		for ( int i = 0; i < levels.length; i++ )
		{
			if ( levels[i].getName( ).equals( levelName ) )
				return i;
		}
		return -1;
	}

	public int[] getLevelKeyDataType( String levelName )
	{
		// Returns null for an unknown level; otherwise one type per key, in the order of the
		// level's key names.
		int index = getLevelIndex( levelName );
		if ( index < 0 )
			return null;
		String[] keyNames = levels[index].getKeyNames( );
		int[] types = new int[keyNames.length];
		for ( int i = 0; i < types.length; i++ )
			types[i] = levels[index].getKeyDataType( keyNames[i] );
		return types;
	}

	public int getLevelAttributeIndex( String levelName, String attributeName )
	{
		String[] attributeNames = levels[getLevelIndex( levelName )].getAttributeNames( );
		// A level with no attribute names gives -1.
		for ( int i = 0; attributeNames != null && i < attributeNames.length; i++ )
		{
			if ( attributeNames[i].equals( attributeName ) )
				return i;
		}
		return -1;
	}

	public int getLevelAttributeDataType( String levelName, String attributeName )
	{
		return levels[getLevelIndex( levelName )].getAttributeDataType( attributeName );
	}

	public void seek( int position )
	{
		this.currentPosition = position;
	}

	public boolean locate( int dimPosition ) throws BirtException, IOException
	{
		// Rejects positions outside 0 to length - 1 and leaves the cursor unchanged: with length
		// 4, position 4 returns false.
		if ( dimPosition < 0 || dimPosition >= length( ) )
			return false;
		seek( dimPosition );
		return true;
	}

	public int length( )
	{
		return dimension.length( );
	}

	public int getDimesionPosition( ) throws BirtException, IOException
	{
		return currentPosition;
	}

	public VirtualDimensionRow getDimensionRow( )
	{
		return dimension.getDimensionRow( currentPosition );
	}

	public Object[] getLevelKeyValue( int levelIndex ) throws IOException
	{
		// Reads the key values of the current row's member at that level.
		return getLevelMember( levelIndex ).getKeyValues( );
	}

	public Member getLevelMember( int levelIndex ) throws IOException
	{
		return getDimensionRow( ).getMembers( )[levelIndex];
	}

	public Object getLevelAttribute( int levelIndex, int attributeIndex )
			throws IOException
	{
		return getLevelMember( levelIndex ).getAttributes( )[attributeIndex];
	}

	public void close( ) throws BirtException, IOException
	{
	}

	public IDimensionResultIterator filter( IDimensionFilterDefn filterDefn )
			throws BirtException
	{
		return null;
	}

	public void sort( IDimensionSortDefn sortDefn ) throws BirtException
	{
	}
}
