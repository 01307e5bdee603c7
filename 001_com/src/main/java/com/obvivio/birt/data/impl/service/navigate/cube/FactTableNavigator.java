/*
 * Streams a cube's fact table as rows of Objects, one column for each level key, level attribute
 * and measure. The constructor builds a DataSetFromOriginalCube from a fact-table row iterator and
 * one result iterator per dimension, all sharing one StopSign. populateColumnIndex then maps each
 * column position to a CubeIndex that says where the value sits in that data set.
 * populateNextValue advances the data set and fills every column through that mapping. Columns are
 * matched by position only: column i of tableMetadata is read through the i-th CubeIndex built
 * here.
 */
package com.obvivio.birt.data.impl.service.navigate.cube;

import com.obvivio.birt.data.api.service.navigate.cube.IDimensionMeta;
import com.obvivio.birt.data.api.service.navigate.cube.ILevelAttributeMeta;
import com.obvivio.birt.data.api.service.navigate.cube.ILevelKeyMeta;
import com.obvivio.birt.data.api.service.navigate.cube.ILevelMeta;
import com.obvivio.birt.data.api.service.navigate.cube.IMeasureMeta;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.StopSign;
import org.eclipse.birt.data.engine.olap.data.api.cube.IDimension;
import org.eclipse.birt.data.engine.olap.data.impl.Cube;
import org.eclipse.birt.data.engine.olap.data.impl.aggregation.DataSetFromOriginalCube;
import org.eclipse.birt.data.engine.olap.data.impl.aggregation.IDataSet4Aggregation;
import org.eclipse.birt.data.engine.olap.data.impl.dimension.Dimension;
import org.eclipse.birt.data.engine.olap.data.impl.dimension.DimensionResultIterator;
import org.eclipse.birt.data.engine.olap.data.impl.facttable.FactTableRowIterator;
import org.eclipse.birt.data.engine.olap.data.util.IDiskArray;

public class FactTableNavigator extends TableNavigator {

	protected String cubeName;
	protected Cube cube;
	/**
	 * Cursor over the joined fact rows; populateColumnValue reads from whichever row it is
	 * currently on.
	 */
	protected IDataSet4Aggregation factableDataSet;
	/**
	 * One entry per output column, in this order: each dimension's levels, each level's keys then
	 * its attributes, and finally the measures.
	 */
	protected List<CubeIndex> cubeIndexs;

	FactTableNavigator( String cubeName, Cube cube, int bufferSize ) throws DataException, IOException {
		super( new FactTableMetadata( cubeName, new CubeMeta(cubeName, cube)), bufferSize );
		this.cubeName = cubeName;
		this.cube = cube;
		
		// The fact iterator and every dimension iterator share this one StopSign.
		StopSign stopSign = new StopSign();
		factableDataSet = new DataSetFromOriginalCube( populateFactTableIterator( stopSign ), populateDimensionResultIterator( stopSign ), null );
		
		populateColumnIndex( );
	}

	/**
	 * Leaves cubeName, cube, factableDataSet and cubeIndexs unset, so a subclass using this
	 * constructor must assign them or override populateNextValue.
	 */
	FactTableNavigator( int bufferSize ) throws DataException{
		super( bufferSize );
	}
	
	/**
	 * Names come from CubeMeta and positions from the data set's metaInfo. Example: one level with
	 * keys [k] and attributes [a, b], plus measure [m], gives key {d,l,0}, attribute {d,l,0},
	 * attribute {d,l,1}, measure {mi}.
	 */
	private void populateColumnIndex( ) throws IOException{
		
		IDataSet4Aggregation.MetaInfo metaInfo = factableDataSet.getMetaInfo(); 
		
		CubeMeta cubeMeta = new CubeMeta( cubeName, cube );
		List<IDimensionMeta> dimensions =  cubeMeta.getDimensions( );
		List<IMeasureMeta>  measures = cubeMeta.getMeasures( );
		
		cubeIndexs = new ArrayList<CubeIndex>( );
		
		for( int i = 0; i < dimensions.size( ); i++ )
		{
			String dimName = dimensions.get( i ).getName();
			List<ILevelMeta> levels = dimensions.get( i ).getLevels( );
			for( int j = 0; j < levels.size( ); j++ )
			{
				String levelName = levels.get( j ).getName( );
				List<ILevelKeyMeta> keys = levels.get( j ).getKeys( );
				for( int k = 0; k < keys.size( ); k++ )
				{
					cubeIndexs.add( new CubeIndex( CubeIndex.TYPE_LEVEL_KEY, getLevelKeyIndex( metaInfo, dimName, levelName, keys.get( k ).getName( ) ) ) );
				}
				
				List<ILevelAttributeMeta> attributes = levels.get( j ).getAttributes();
				for( int k = 0; k < attributes.size( ); k++ )
				{
					cubeIndexs.add( new CubeIndex( CubeIndex.TYPE_LEVEL_ATTRIBUTE, getLevelAttributeIndex( metaInfo, dimName, levelName, attributes.get( k ).getName( ) ) ) );
				}
			}
		}
		
		for( int i = 0; i < measures.size( ); i++ )
		{
			cubeIndexs.add( new CubeIndex( CubeIndex.TYPE_MEASURE, new int[]{ metaInfo.getMeasureIndex( measures.get( i ).getName( ) ) } ) );
		}
		
	}
	
	/**
	 * Returns {dimIndex, levelIndex, keyIndex}. If names repeat, the last match wins. If no name
	 * matches, keyIndex stays -1, which only an enabled assertion reports.
	 */
	protected int[] getLevelKeyIndex( IDataSet4Aggregation.MetaInfo metaInfo, String dimName, String levelName, String levelKeyName )
	{
		int dimIndex = metaInfo.getDimensionIndex( dimName );
		int levelIndex = metaInfo.getLevelIndex( dimName, levelName );
		String[] keyNames = metaInfo.getKeyNames( dimIndex, levelIndex );
		
		int keyIndex = -1;
		for( int i = 0; i < keyNames.length; i++ )
		{
			if( keyNames[i].equals( levelKeyName ))
				keyIndex = i;
		}
		assert( keyIndex >= 0 );
		return new int[]{ dimIndex, levelIndex, keyIndex };
	}
	
	/**
	 * Same lookup as getLevelKeyIndex, but over the level's attribute names, returning {dimIndex,
	 * levelIndex, attrIndex}.
	 */
	protected int[] getLevelAttributeIndex( IDataSet4Aggregation.MetaInfo metaInfo, String dimName, String levelName, String levelAttrName )
	{
		int dimIndex = metaInfo.getDimensionIndex( dimName );
		int levelIndex = metaInfo.getLevelIndex( dimName, levelName );
		String[] attrNames = metaInfo.getAttributeNames( dimIndex, levelIndex );
		
		int attrIndex = -1;
		for( int i = 0; i < attrNames.length; i++ )
		{
			if( attrNames[i].equals( levelAttrName ))
				attrIndex = i;
		}
		assert( attrIndex >= 0 );
		return new int[]{ dimIndex, levelIndex, attrIndex };
	}
	
	/**
	 * Selects every position of every dimension through findAll, so the iterator restricts no fact
	 * rows by dimension.
	 */
	protected FactTableRowIterator populateFactTableIterator( StopSign stopSign ) throws IOException
	{
		// Create Dimension Selection
		IDimension[] dimensions = cube.getDimesions( );
		String[] dimensionNames = new String[dimensions.length];
		IDiskArray[] dimensionPosition = new IDiskArray[dimensions.length];
		for( int i = 0; i < dimensions.length; i++ )
		{
			dimensionNames[i] = dimensions[i].getName( );
			dimensionPosition[i] = dimensions[i].findAll( );
		}
		return new FactTableRowIterator( cube.getFactTable( ),
				dimensionNames,
				dimensionPosition,
				stopSign );
	}
	
	/**
	 * Builds one iterator per dimension, in cube order, over all its positions; each dimension is
	 * cast to the Dimension implementation.
	 */
	protected DimensionResultIterator[] populateDimensionResultIterator( StopSign stopSign ) throws DataException, IOException
	{
		IDimension[] dimensions = cube.getDimesions( );
		DimensionResultIterator[] dimResultSet = new DimensionResultIterator[dimensions.length];
		for( int i = 0; i < dimensions.length; i++ )
		{
			dimResultSet[i] = new DimensionResultIterator((Dimension) dimensions[i],
					dimensions[i].findAll(),
					stopSign );
		}
		return dimResultSet; 
	}
	
	@Override
	protected Object[] populateNextValue( ) throws DataException 
	{
		try {
			// Returns null once the data set has no more rows.
			if ( !factableDataSet.next( ) )
			{
				return null;
			}

			Object[] result = new Object[tableMetadata.getColumnCount( )];

			for ( int i = 0; i < tableMetadata.getColumnCount( ); i++ )
			{
				result[i] = populateColumnValue( i );
			}
			return result;
		} catch ( IOException e ) {
			// Read failures from the temporary data are rethrown as DataException under this
			// message key.
			throw new DataException( "data.engine.ReadTempError", e );
		}
	}
	
	/**
	 * The column type decides how the value is read: a measure by its index, or a key or attribute
	 * from the current member of the given dimension and level. Returns null for any other type.
	 */
	private Object populateColumnValue( int columnIndex ) throws DataException, IOException
	{
		CubeIndex cubeIndex = cubeIndexs.get( columnIndex );
		int[] indexArray = cubeIndex.getIndexArray( );
		if( cubeIndex.isMeasure( ) )
		{
			return factableDataSet.getMeasureValue( indexArray[0] );
		}
		else if( cubeIndex.isLevelKey( ) )
		{
			// Example: indexArray {1,0,2} reads the third key value of dimension 1's level-0
			// member in the current row.
			return factableDataSet.getMember( indexArray[0], indexArray[1] ).getKeyValues( )[indexArray[2]];
		}
		else if( cubeIndex.isLevelAttribute( ) )
		{
			return factableDataSet.getMember( indexArray[0], indexArray[1] ).getAttributes( )[indexArray[2]];
		}
		return null;
	}
}
