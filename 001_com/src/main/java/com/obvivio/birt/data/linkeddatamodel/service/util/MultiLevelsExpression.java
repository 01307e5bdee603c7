/*
 * Holds an ordered path of level names, such as a/b/c, and is used as a value in hash sets.
 * Equality, hash code and text form all depend on the names in order.
 */
package com.obvivio.birt.data.linkeddatamodel.service.util;

import java.util.ArrayList;

import org.eclipse.birt.data.engine.core.DataException;

public class MultiLevelsExpression {
	/**
	 * Levels should not change while the object sits in a hash set, since hashCode follows them.
	 */
	public ArrayList<String> levels = new ArrayList<String>( 2 );

	public MultiLevelsExpression()
	{
	}
	
	/**
	 * Levels are indexed from zero; an index outside the range throws DataException naming the
	 * index and the list.
	 */
	public String getLevelAt( int level ) throws DataException
	{
		if ( level >= levels.size( ) || level < 0 )
			throw new DataException( "Cannot get level at <" + level + "> in "
					+ levels );
		else
			return levels.get( level );
	}
	
	public int getLevels( )
	{
		return levels.size( );
	}
	
	@Override
	public boolean equals( Object expression )
	{
		if( expression instanceof MultiLevelsExpression )
		{
			// Paths of different length are never equal, so a/b differs from a/b/c.
			if( ((MultiLevelsExpression) expression).getLevels( ) != getLevels(  ) )
			{
				return false;
			}
			
			for( int i = 0; i < getLevels(  ); i++ )
			{
				try
				{
					if( !getLevelAt( i ).equals( ((MultiLevelsExpression) expression).getLevelAt( i ) )  )
					{
						return false;
					}
				} catch (DataException e)
				{
					return false;
				}
			}
			return true;
		}
		return false;		
	}

	@Override
	public int hashCode( )
	{
		final int prime = 31;
		int result = 1;
		// Folds each name's hash with 31, so equal lists give equal hashes, matching equals.
		for( int i = 0; i < levels.size( ); i++ )
		{
			result = prime * result
			+ ( ( levels.get( i ) == null ) ? 0 : levels.get( i ).hashCode() );
		}
		return result;
	}
	
	public void addLevel( String level )
	{
		levels.add( level );
	}
	
	@Override
	public String toString( )
	{
		StringBuffer name = new StringBuffer( );
		for( int i = 0; i < levels.size( ); i++ )
		{
			name.append( levels.get( i )  );
			// Slashes go only between names: "a","b" gives a/b, and no levels give an empty
			// string.
			if( i != levels.size( ) - 1 )
			{
				name.append( "/" );
			}			
		}
		return name.toString( );
	}
		
}
