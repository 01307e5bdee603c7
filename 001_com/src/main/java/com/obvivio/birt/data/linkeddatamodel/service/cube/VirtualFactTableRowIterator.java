/*
 * Walks the cube's fact table row by row and returns only rows whose position is in
 * selectedPosition (or all rows when it is null) and that pass every measure filter. For each row,
 * next() reads the level key codes and flags the row as a duplicate when they equal those of the
 * row before. It then applies the filters and fills the cube and computed measure values for the
 * returned row. One measure array is reused for every row and shared with MeasureMap, the row view
 * that filters and the computed measure helper read. The constructor resets the fact table
 * iterator, so iteration always starts at the first row.
 */
package com.obvivio.birt.data.linkeddatamodel.service.cube;

import it.uniroma3.mat.extendedset.intset.IntSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.StopSign;
import org.eclipse.birt.data.engine.olap.data.api.IComputedMeasureHelper;
import org.eclipse.birt.data.engine.olap.data.api.ILevel;
import org.eclipse.birt.data.engine.olap.data.api.MeasureInfo;
import org.eclipse.birt.data.engine.olap.data.impl.dimension.Member;
import org.eclipse.birt.data.engine.olap.data.impl.facttable.IFactTableRowIterator;
import org.eclipse.birt.data.engine.olap.util.filter.IFacttableRow;
import org.eclipse.birt.data.engine.olap.util.filter.IJSFacttableFilterEvalHelper;

public class VirtualFactTableRowIterator implements IFactTableRowIterator
{

	private VirtualCube cube;
	private IComputedMeasureHelper computedMeasureHelper;
	private IntSet selectedPosition;
	private MeasureInfo[] computedMeasureInfo;
	private MeasureInfo[] allMeasureInfo;
	private StopSign stopSign;
	/**
	 * Counts every row read, skipped or not, so it is the row's position in the fact table and is
	 * matched against selectedPosition.
	 */
	private int rowId = -1;
	private List<IJSFacttableFilterEvalHelper> measureFilters;
	// This holds the measure values copied from measure columns of fact table
	// iterator.
	private Object[] currentMeasureValues;
	private MeasureMap currentMeasureMap;
	private Object[] currentComputedMeasureValues;
	private boolean existMeasureFilter = false;
	/**
	 * Encoded key codes indexed by dimension, level and key; set to null after a skipped row so
	 * the next row is never flagged as a duplicate.
	 */
	private int[][][] currentLevelKeyCodes;
	private int[][][] previousLevelKeyCodes;
	/**
	 * Position check result of the last non-duplicate row; duplicate rows reuse it instead of
	 * checking their own position.
	 */
	private boolean lastFilterResult;
	private boolean isDuplicatedRow;
	
	/**
	 * Lets populateMeasureValues run once per row, even when a measure filter has already filled
	 * the values before next() returns.
	 */
	private boolean measureValuesPopulated = false;

	public VirtualFactTableRowIterator( VirtualCube cube,
			IComputedMeasureHelper computedMeasureHelper,
			IntSet selectedPosition, StopSign stopSign ) throws DataException
	{
		this.cube = cube;
		this.computedMeasureHelper = computedMeasureHelper;
		this.stopSign = stopSign;
		this.selectedPosition = selectedPosition;
		measureFilters = new ArrayList<IJSFacttableFilterEvalHelper>( );
		// Sized for cube measures only; computed measures are kept apart in
		// currentComputedMeasureValues.
		this.currentMeasureValues = new Object[cube.getMeasureInfo( ).length];
		this.currentMeasureMap = new MeasureMap( cube.getMeasureInfo( ) );
		if ( this.computedMeasureHelper != null )
			this.computedMeasureInfo = this.computedMeasureHelper.getAllComputedMeasureInfos( );
		// Cube measures come first and computed measures after them; getMeasure and
		// getMeasureIndex rely on this order.
		populateAllMeasureInfos( cube.getMeasureInfo( ), computedMeasureInfo );
		cube.getFactTableIterator( ).reset( );
	}
	
	private void populateAllMeasureInfos( MeasureInfo[] cubeMeasureInfos,
			MeasureInfo[] computedMeasureInfos )
	{
		int len = cubeMeasureInfos.length;
		if ( computedMeasureInfos != null )
			len += computedMeasureInfos.length;
		allMeasureInfo = new MeasureInfo[len];
		System.arraycopy( cubeMeasureInfos,
				0,
				allMeasureInfo,
				0,
				cubeMeasureInfos.length );
		if ( computedMeasureInfos != null )
			System.arraycopy( computedMeasureInfos,
					0,
					allMeasureInfo,
					cubeMeasureInfos.length,
					computedMeasureInfos.length );
	}

	public int getDimensionCount( )
	{
		return this.cube.getDimesions( ).length;
	}

	/**
	 * Linear search by name; returns -1 when no dimension has that name.
	 */
	public int getDimensionIndex( String dimensionName )
	{
		for ( int i = 0; i < this.cube.getDimesions( ).length; i++ )
		{
			if ( this.cube.getDimesions( )[i].getName( ).equals( dimensionName ) )
				return i;
		}
		return -1;
	}

	public int getDimensionPosition( int dimensionIndex )
	{
		throw new UnsupportedOperationException( );
	}

	public int[] getDimensionPosition( )
	{
		throw new UnsupportedOperationException( );
	}

	/**
	 * Indexes below the cube measure count read cube measures, the rest are offset into the
	 * computed values. With 3 cube measures, index 4 returns computed value 1. Returns null when
	 * there is no computed helper or the index is past the end.
	 */
	public Object getMeasure( int measureIndex )
	{
		if ( measureIndex < currentMeasureValues.length )
		{
			return currentMeasureValues[measureIndex];
		}
		else
		{
			if ( currentComputedMeasureValues == null )
				return null;

			if ( measureIndex - currentMeasureValues.length < currentComputedMeasureValues.length )
				return currentComputedMeasureValues[measureIndex
						- currentMeasureValues.length];
			else
				return null;
		}
	}

	public int getMeasureCount( )
	{
		return allMeasureInfo.length;
	}

	public MeasureInfo[] getMeasureInfos( )
	{
		return allMeasureInfo;
	}

	/**
	 * The index is in allMeasureInfo order, the same order getMeasure uses.
	 */
	public int getMeasureIndex( String measureName )
	{
		for ( int i = 0; i < allMeasureInfo.length; i++ )
		{
			if ( allMeasureInfo[i].getMeasureName( ).equals( measureName ) )
				return i;
		}
		return -1;
	}

	/**
	 * Skips rows until one is selected; returns false when the fact table runs out or the stop
	 * sign is set.
	 */
	public boolean next( ) throws IOException, DataException
	{
		while ( !stopSign.isStopped( ) )
		{
			// If no more rows, return false.
			if ( !cube.getFactTableIterator( ).next( ) )
				return false;
			rowId++;

			populateCurrentLevelKeyCodes( );
			// Cleared before isSelectedRow, which fills the values early when measure filters
			// exist; the call after it then returns at once.
			measureValuesPopulated = false;
			if ( isSelectedRow( ) )
			{
				populateMeasureValues( );
				return true;
			}
			// A row passed over is not the previous row of the next one: a duplicate's measures
			// are added to the last row returned, so the next row is no duplicate.
			currentLevelKeyCodes = null;
		}
		return false;
	}

	/*
	 * Reads the level key codes of the current row from the fact table
	 * iterator and marks whether they equal those of the previous row.
	 */
	private void populateCurrentLevelKeyCodes( ) throws DataException
	{
		previousLevelKeyCodes = currentLevelKeyCodes;
		// A fresh array is needed for each row, because previousLevelKeyCodes still points at the
		// old one for the comparison below.
		currentLevelKeyCodes = new int[cube.getDimesions( ).length][][];
		for ( int i = 0; i < currentLevelKeyCodes.length; i++ )
		{
			if ( currentLevelKeyCodes[i] == null )
				currentLevelKeyCodes[i] = new int[cube.getDimensionLevelIndex( )[i].length][];

			for ( int j = 0; j < currentLevelKeyCodes[i].length; j++ )
			{
				if ( currentLevelKeyCodes[i][j] == null )
					currentLevelKeyCodes[i][j] = new int[cube.getDimensionLevelIndex( )[i][j].length];

				for ( int k = 0; k < currentLevelKeyCodes[i][j].length; k++ )
				{
					int columnIndex = cube.getDimensionLevelIndex( )[i][j][k];
					currentLevelKeyCodes[i][j][k] = cube.getFactTableIterator( )
							.getECode( columnIndex );
				}
			}
		}

		// deepEquals compares every dimension, level and key code, so a row is a duplicate only if
		// all of them match.
		if ( previousLevelKeyCodes == null )
		{
			isDuplicatedRow = false;
		}
		else if ( Arrays.deepEquals( previousLevelKeyCodes,
				currentLevelKeyCodes ) )
		{
			isDuplicatedRow = true;
		}
		else
		{
			isDuplicatedRow = false;
		}
	}

	public void close( ) throws DataException, IOException
	{
	}

	/**
	 * True when the last row read has the same key codes as the row read just before it.
	 */
	public boolean isDuplicatedRow( )
	{
		return isDuplicatedRow;
	}

	/**
	 * Filters are combined with AND: isSelectedRow rejects a row as soon as any one of them fails.
	 */
	public void addMeasureFilter( IJSFacttableFilterEvalHelper measureFilter )
	{
		measureFilters.add( measureFilter );
		existMeasureFilter = true;
	}

	/**
	 * Maps the measure index to its fact table column through cube.getMeasureIndex and returns
	 * that column's value.
	 */
	private Object getMeasureValue( int measureIndex ) throws DataException
	{
		return cube.getFactTableIterator( )
				.getValue( cube.getMeasureIndex( )[measureIndex] );
	}

	private Object getLevelKeyValue( int dimensionIndex, int levelIndex,
			int keyIndex ) throws DataException
	{
		return cube.getFactTableIterator( )
				.getValue( cube.getDimensionLevelIndex( )[dimensionIndex][levelIndex][keyIndex] );
	}

	private Object getLevelAttributeValue( int dimensionIndex, int levelIndex,
			int attributeIndex ) throws DataException
	{
		return cube.getFactTableIterator( )
				.getValue( cube.getDimensionAttributeIndex( )[dimensionIndex][levelIndex][attributeIndex] );
	}

	/**
	 * Returns -1 when the dimension has no level of that name.
	 */
	private int getLevelIndex( int dimensionIndex, String levelName )
	{
		ILevel[] levels = cube.getDimesions( )[dimensionIndex].getHierarchy( )
				.getLevels( );
		for ( int i = 0; i < levels.length; i++ )
		{
			if ( levels[i].getName( ).equals( levelName ) )
				return i;
		}
		return -1;
	}

	private int[] getLevelKeyIndex( int dimensionIndex, int levelIndex )
	{
		return cube.getDimensionLevelIndex( )[dimensionIndex][levelIndex];
	}

	private int[] getLevelAttributeIndex( int dimensionIndex, int levelIndex )
	{
		return cube.getDimensionAttributeIndex( )[dimensionIndex][levelIndex];
	}

	/**
	 * Copies the cube measures into the shared array, points the map at it, and computes the
	 * derived measures from the map; a failure in the helper is rethrown with a computed-measure
	 * message key.
	 */
	private void populateMeasureValues( ) throws DataException
	{
		if ( measureValuesPopulated )
			return;

		for ( int index = 0; index < currentMeasureValues.length; index++ )
			currentMeasureValues[index] = getMeasureValue( index );

		// The map keeps a reference to the array, so it sees each later row's values without being
		// set again.
		currentMeasureMap.setMeasureValue( currentMeasureValues );

		if ( computedMeasureHelper != null )
		{
			try
			{
				currentComputedMeasureValues = this.computedMeasureHelper.computeMeasureValues( currentMeasureMap );
			}
			catch ( DataException e )
			{
				throw new DataException( "data.olap.failComputeComputedMeasureValue",
						e );
			}
		}

		measureValuesPopulated = true;
	}

	/**
	 * Only non-duplicate rows are checked against selectedPosition; a duplicate inherits
	 * lastFilterResult. Measure filters are still evaluated for every row that passes.
	 */
	private boolean isSelectedRow( ) throws DataException
	{
		if ( !isDuplicatedRow )
		{
			lastFilterResult = selectedPosition == null
					|| selectedPosition.contains( rowId );
			if ( !lastFilterResult )
				return false;
		}
		else
		{
			if ( !lastFilterResult )
			{
				return false;
			}
		}

		if ( this.existMeasureFilter )
		{
			populateMeasureValues( );
			for ( int j = 0; j < measureFilters.size( ); j++ )
			{
				IJSFacttableFilterEvalHelper measureFilter = measureFilters.get( j );
				if ( !measureFilter.evaluateFilter( currentMeasureMap ) )
					return false;
			}
		}
		return true;
	}
	
	/**
	 * Row view given to measure filters and the computed measure helper. Measure names are looked
	 * up in the cube measure infos only, so computed measures cannot be read by name here.
	 */
	class MeasureMap implements IFacttableRow
	{
		private MeasureInfo[] measureInfos = null;
		private Object[] measureValues = null;
		
		MeasureMap( MeasureInfo[] measureInfo )
		{
			measureInfos = measureInfo;
		}
		
		void setMeasureValue( Object[] measureValues )
		{
			this.measureValues = measureValues;
		}
		
		/**
		 * Returns null for an unknown name; setMeasureValue must have been called first, or a
		 * known name fails on the null array.
		 */
		public Object getMeasureValue( String measureName )
				throws DataException
		{
			for ( int i = 0; i < measureInfos.length; i++ )
			{
				if ( measureInfos[i].getMeasureName( )
						.equals( measureName ) )
					return measureValues[i];
			}
			return null;
		}

		/**
		 * Returns null when the dimension or the level name is unknown.
		 */
		public Object[] getLevelKeyValue( String dimensionName,
				String levelName ) throws DataException, IOException
		{
			int dimIndex = VirtualFactTableRowIterator.this.getDimensionIndex( dimensionName );
			if( dimIndex < 0 )
				return null;
			int levelIndex = getLevelIndex( dimIndex, levelName );
			if( levelIndex < 0 )
				return null;
			return getLevelKeyValues( dimIndex, levelIndex );
		}

		public Object getLevelAttributeValue( String dimensionName,
				String levelName, String attributeName )
				throws DataException, IOException
		{
			int dimIndex = VirtualFactTableRowIterator.this.getDimensionIndex( dimensionName );
			if( dimIndex < 0 )
				return null;
			int levelIndex = getLevelIndex( dimIndex, levelName );
			if( levelIndex < 0 )
				return null;
			// The value of the attribute of that name; null if the level has none.
			String[] attributeNames = cube.getDimesions( )[dimIndex].getHierarchy( ).getLevels( )[levelIndex].getAttributeNames( );
			for ( int i = 0; attributeNames != null && i < attributeNames.length; i++ )
				if ( attributeNames[i].equals( attributeName ) )
					return VirtualFactTableRowIterator.this.getLevelAttributeValue( dimIndex, levelIndex, i );
			return null;
		}

	}

	/**
	 * Reads the level's key values from the fact table columns of the current row, in key order.
	 */
	public Object[] getLevelKeyValues( int dimIndex, int levelIndex )
			throws DataException
	{
		int[] levelKeyIndex = getLevelKeyIndex( dimIndex, levelIndex );
		Object[] levelKeyValues = new Object[levelKeyIndex.length];
		for ( int i = 0; i < levelKeyValues.length; i++ )
		{
			levelKeyValues[i] = getLevelKeyValue( dimIndex, levelIndex, i );
		}
		return levelKeyValues;
	}
	
	public Object[] getLevelAttributeValues( int dimIndex, int levelIndex )
			throws DataException
	{
		int[] attributeIndex = getLevelAttributeIndex( dimIndex, levelIndex );
		Object[] attributeValues = new Object[attributeIndex.length];
		for ( int i = 0; i<attributeValues.length ; i++ )
		{
			attributeValues[i]  = getLevelAttributeValue( dimIndex, levelIndex, i);
		}
		return attributeValues;
	}
	
	/**
	 * The member gets only key values; no attributes are set.
	 */
	public Member getMember( int dimIndex, int levelIndex )
			throws DataException
	{
		Member levelMember = new Member( );
		levelMember.setKeyValues( getLevelKeyValues( dimIndex, levelIndex ) );
		return levelMember;
	}
	

	/**
	 * Zero-based fact table position of the last row read, or -1 before the first call to next().
	 */
	public int getCurrentRowIndex( )
	{
		return rowId;
	}

}
