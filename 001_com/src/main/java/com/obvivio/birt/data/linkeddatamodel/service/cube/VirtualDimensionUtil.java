/*
 * Builds the rows of every virtual dimension in one pass over the fact table. For each fact row
 * and each dimension it reads the encoded key codes of every level and reuses the previous member
 * where they match; otherwise it builds a new member that carries decoders for its key and
 * attribute columns. Consecutive fact rows whose members match at every level share one dimension
 * row, which collects their row ids. A dimension row is handed to its dimension only when a
 * differing row replaces it, or at the end. The iterator is then reset, so callers can read it
 * again from the start.
 */
package com.obvivio.birt.data.linkeddatamodel.service.cube;

import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.service.LinkedDataResultIterator;

import java.util.Arrays;

import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.olap.data.api.cube.IDimension;

public class VirtualDimensionUtil 
{
	public static void populateDimension( LinkedDataResultIterator facttable,
			int[][][] dimensionIndex, int[][][] attributeIndex,
			IDimension[] dimensions )
			throws DataException
	{
		// Starts at -1 so that the first fact row gets id 0.
		int rowId = -1;
		// Holds one open dimension row per dimension; it is added to the dimension only once a
		// differing fact row replaces it, or after the loop.
		VirtualDimensionRow[] previousDimensionRow = new VirtualDimensionRow[dimensions.length];
		while ( facttable.next( ) )
		{
			rowId++;
			for ( int i = 0; i < dimensions.length; i++ )
			{
				VirtualMember[] levelMembers = new VirtualMember[dimensions[i].getHierarchy( )
						.getLevels( ).length];
				boolean allSame = true;
				for ( int j = 0; j < levelMembers.length; j++ )
				{
					String[] keyNames = dimensions[i].getHierarchy( )
							.getLevels( )[j].getKeyNames( );
					String[] attrNames = dimensions[i].getHierarchy( )
							.getLevels( )[j].getAttributeNames( );
					int[] keyCodes = new int[keyNames.length];
					// this is the keys for a level in a dimension
					for ( int k = 0; k < keyNames.length; k++ )
					{
						keyCodes[k] = facttable.getECode( dimensionIndex[i][j][k] );
					}

					// With no previous row, previousKeys stays null, and Arrays.equals(null,
					// keyCodes) is false, so the first fact row always builds new members.
					VirtualMember previousMember = previousDimensionRow[i] == null ? null
							: (VirtualMember) previousDimensionRow[i].getMembers( )[j];
					int[] previousKeys = previousDimensionRow[i] == null ? null
							: previousMember.getKeysCode( );
					if ( Arrays.equals( previousKeys, keyCodes ) )
					{
						// Use the previous member; a new row for this dimension is needed
						// only if another level differs.
						levelMembers[j] = previousMember;
					}
					else
					{
						// A new member at any one level is enough to start a new dimension row.
						allSame = false;
						IColumnMeta[] keyDecoder = new IColumnMeta[keyNames.length]; 
						for ( int k = 0; k < keyDecoder.length; k++ )
						{
							keyDecoder[k] = facttable.getColumns( )[dimensionIndex[i][j][k]];
						}
						int[] attrCodes = new int[attrNames.length];
						
						for ( int k = 0; k < attrNames.length; k++ )
						{
							attrCodes[k] = facttable.getECode( attributeIndex[i][j][k] );
						}
						IColumnMeta[] attrDecoder = new IColumnMeta[attrNames.length]; 
						for ( int k = 0; k < attrDecoder.length; k++ )
						{
							attrDecoder[k] = facttable.getColumns( )[attributeIndex[i][j][k]];
						}
						levelMembers[j] = new VirtualMember( keyCodes,
								attrCodes, keyDecoder, attrDecoder );
					}
				}
				// Example with two levels: key codes (1,5), (1,5), (1,7) give one dimension row
				// for fact rows 0 and 1, then a new row for fact row 2, which closes the first.
				if( !allSame )
				{
					VirtualDimensionRow dimRow = new VirtualDimensionRow( );
					dimRow.setMembers( levelMembers, rowId );
					
					if( previousDimensionRow[i] != null )
					{
						( (VirtualDimension) dimensions[i] ).addDimensionRow( previousDimensionRow[i] );
					}
					previousDimensionRow[i] = dimRow;	
				}
				else
				{
					// allSame can only be true when a previous row exists, because a null previous
					// row forces allSame to false; so this dimension row is never null here.
					previousDimensionRow[i].getFacttableRowIds()
							.add( rowId );
				}
			}
		}
		// Adds the dimension rows still open after the last fact row; a dimension stays null only
		// if the fact table was empty.
		for( int i = 0; i<previousDimensionRow.length; i++ )
		{
			if( previousDimensionRow[i] != null )
				((VirtualDimension)dimensions[i]).addDimensionRow( previousDimensionRow[i] );
		}
		// Rewinds the fact table so the next consumer reads from the first row.
		facttable.reset( );
	}
}
