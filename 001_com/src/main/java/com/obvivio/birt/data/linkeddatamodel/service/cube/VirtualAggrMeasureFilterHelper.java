/*
 * Turns aggregation-level measure filter results into sets of fact table row ids for a cube whose
 * dimensions are VirtualDimension objects. For each selected result-set row it reads the key
 * values of the filter's levels from that row. It then asks the dimension owning those levels for
 * the matching fact rows and merges the answers into one VirtualCubePositionFilter. Each DimLevel
 * is resolved by name against the dimension hierarchy, so a level missing from the hierarchy ends
 * the call with a DataException.
 */
package com.obvivio.birt.data.linkeddatamodel.service.cube;

import com.obvivio.birt.data.linkeddatamodel.service.cube.filter.VirtualCubePositionFilter;

import it.uniroma3.mat.extendedset.intset.IntSet;

import java.io.IOException;
import java.util.List;

import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.olap.data.api.DimLevel;
import org.eclipse.birt.data.engine.olap.data.api.IAggregationResultSet;
import org.eclipse.birt.data.engine.olap.data.api.ILevel;
import org.eclipse.birt.data.engine.olap.data.api.cube.ICube;
import org.eclipse.birt.data.engine.olap.data.impl.aggregation.filter.AggrMeasureFilterHelper;
import org.eclipse.birt.data.engine.olap.data.util.IDiskArray;
import org.eclipse.birt.data.engine.olap.util.filter.ICubePosFilter;

public class VirtualAggrMeasureFilterHelper extends AggrMeasureFilterHelper
{
	
	public VirtualAggrMeasureFilterHelper( ICube cube,
			IAggregationResultSet[] resultSet )
	{
		super( cube, resultSet );
	}
	
	/**
	 * For each row in rowIndexArray, the fact rows matching each level list are intersected, and
	 * the per-row sets are then joined. validRows stays null when rowIndexArray is empty.
	 */
	protected ICubePosFilter getValidPosFilter(
			IAggregationResultSet resultSet, IDiskArray rowIndexArray,
			String[] dimensionNames, List[] levelListArray )
			throws IOException, DataException
	{
		VirtualCubePositionFilter cubePosFilter = new VirtualCubePositionFilter( );
		IntSet validRows = null;
		for ( int i = 0; i < rowIndexArray.size( ); i++ )
		{
			Integer rowIndex = (Integer) rowIndexArray.get( i );
			// seek must come before getCurrentRow below, because the level members are read from
			// whatever row the result set is positioned on.
			resultSet.seek( rowIndex );
			IntSet selectedRows = null;
			for ( int j = 0; j < levelListArray.length; j++ )
			{
				DimLevel[] dimLevels = new DimLevel[levelListArray[j].size( )];
				Object[][] keyValues = new Object[dimLevels.length][];
				for ( int k = 0; k < dimLevels.length; k++ )
				{
					dimLevels[k] = (DimLevel) levelListArray[j].get( k );
					// A level's index in the result set can differ from its index in the dimension
					// hierarchy; this one only picks the member out of the current row.
					int levelIndex = resultSet.getLevelIndex( dimLevels[k] );
					keyValues[k] = resultSet.getCurrentRow( )
							.getLevelMembers( )[levelIndex].getKeyValues( );
				}
				// Rows found for the different level lists are intersected, so a fact row survives
				// only if it matches every list for this result row.
				IntSet foundRows = findFacttableRowIds( dimLevels, keyValues );
				if ( selectedRows == null )
					selectedRows = foundRows;
				else
					selectedRows = selectedRows.intersection( foundRows );
			}
			if ( validRows == null )
				validRows = selectedRows;
			else
				validRows = validRows.union( selectedRows );
		}
		cubePosFilter.add( validRows );
		return cubePosFilter;
	}
	
	private IntSet findFacttableRowIds( DimLevel[] dimLevels,
			Object[][] keyValues ) throws DataException
	{
		// The dimension is chosen by the first level's dimension name, and the cast needs dimMap
		// to hold a VirtualDimension under that name.
		VirtualDimension dimension = (VirtualDimension) dimMap.get( dimLevels[0].getDimensionName( ) );
		int levelIndexs[] = getLevelIndexs( dimLevels, dimension );
		return dimension.find( levelIndexs, keyValues );
	}
	
	private int[] getLevelIndexs( DimLevel[] dimLevels,
			VirtualDimension dimension ) throws DataException
	{
		int levelIndexs[] = new int[dimLevels.length];
		for ( int i = 0; i < dimLevels.length; i++ )
		{
			levelIndexs[i] = findLevelIndex( dimLevels[i],
					dimension.getHierarchy( ).getLevels( ) );
			// findLevelIndex gives -1 when no hierarchy level carries the name.
			if ( levelIndexs[i] < 0 )
				throw new DataException( "Can't find level {0} in the dimension!",
						dimLevels[i] );
		}
		return levelIndexs;
	}
	
	private int findLevelIndex( DimLevel dimLevel, ILevel[] levels )
	{
		// Names are compared with equals, so matching is exact and case-sensitive, and the first
		// match wins.
		for ( int i = 0; i < levels.length; i++ )
			if ( levels[i].getName( ).equals( dimLevel.getLevelName( ) ) )
				return i;
		return -1;
	}
	
	protected ICubePosFilter getInvalidPosFilter(
			IAggregationResultSet resultSet, IDiskArray rowIndexArray,
			String[] dimensionNames, List[] levelListArray )
			throws IOException, DataException
	{
		// Returns the filter that getValidPosFilter builds for the same arguments.
		return getValidPosFilter( resultSet,
				rowIndexArray,
				dimensionNames,
				levelListArray );
	}
}
