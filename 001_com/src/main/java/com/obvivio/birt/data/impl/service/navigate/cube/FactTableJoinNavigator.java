/*
 * Reads a cube's fact table row by row and joins each row against keys held by FactTableJoinUtil,
 * returning only rows whose level keys are found there. Construction builds a data set over the
 * fact table, filtered through the query executor when one is given. It then maps every used level
 * key and measure to a column slot. Each populateNextValue call reads the next fact row into those
 * slots, picks out the join keys and measures, and asks the join util for the combined row,
 * reading on until it finds a match or reaches the end.
 */
package com.obvivio.birt.data.impl.service.navigate.cube;

import com.obvivio.birt.data.api.service.navigate.cube.IDimensionMeta;
import com.obvivio.birt.data.api.service.navigate.cube.ILevelKeyMeta;
import com.obvivio.birt.data.api.service.navigate.cube.ILevelMeta;
import com.obvivio.birt.data.api.service.navigate.cube.IMeasureMeta;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.core.data.IDimLevel;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.StopSign;
import org.eclipse.birt.data.engine.olap.data.api.CubeQueryExecutorHelper;
import org.eclipse.birt.data.engine.olap.data.api.DimLevel;
import org.eclipse.birt.data.engine.olap.data.impl.Cube;
import org.eclipse.birt.data.engine.olap.data.impl.aggregation.DataSetFromOriginalCube;
import org.eclipse.birt.data.engine.olap.data.impl.aggregation.IDataSet4Aggregation;
import org.eclipse.birt.data.engine.olap.data.impl.facttable.FactTableRowIterator;
import org.eclipse.birt.data.engine.olap.data.util.IDiskArray;
import org.eclipse.birt.data.engine.olap.impl.query.CubeQueryExecutor;

/**
 * FactTable(use loop join)
 */
public class FactTableJoinNavigator extends FactTableNavigator
{
	/**
	 * Key tree filled through pushKey; its key count must equal usedLevels.size(), the length of
	 * each filter key array built here.
	 */
	private FactTableJoinUtil loopJoinUtil;

	/*
	 *The cubeIndex of level keys for saving a row of values
	 */
	private int[] joinColumnIndex;//one level may have multiple keys
	
	/**
	 * Levels to join on, in the order in which filter keys are passed to the join util.
	 */
	private List<IDimLevel> usedLevels;
	
	/**
	 * Measures passed through to the join, in the order their values reach calculateValues.
	 */
	private List<String> usedMeasures;
	
	/**
	 * measureColumnIndex[i] is the column slot that holds usedMeasures[i].
	 */
	private int[] measureColumnIndex;
	
	
	FactTableJoinNavigator(String cubeName,
			Cube cube,
			int bufferSize,			
			List<IDimLevel> usedLevels,
			FactTableJoinUtil joinUtil,
			List<String> usedMeasures,
			CubeQueryExecutor executor) throws DataException, IOException
	{
		super( bufferSize );
		assert usedMeasures != null;
		
		this.usedLevels = usedLevels;
		this.joinColumnIndex = new int[this.usedLevels.size( )];
		this.loopJoinUtil = joinUtil;
		this.usedMeasures = usedMeasures;
		this.measureColumnIndex = new int[usedMeasures.size()];
		// init must run after the index arrays exist, because populateColumnIndex writes into
		// them.
		this.init(cubeName, cube,executor);
	}
	

	private void init( String cubeName, Cube cube, CubeQueryExecutor executor ) throws IOException, DataException
	{
		this.cubeName = cubeName;
		this.cube = cube;
		// One stop sign is shared by the fact table iterator and the dimension iterators.
		StopSign stopSign = new StopSign();
		this.factableDataSet = new DataSetFromOriginalCube(
				populateFactTableIterator( stopSign,executor),
				populateDimensionResultIterator( stopSign ),
				null );
		
		// Column mapping needs the data set's MetaInfo, so it runs only after the data set is
		// created.
		populateColumnIndex();
	}
	
	
	
	/**
	 * Columns are ordered as the used levels' keys, in cube dimension and level order, followed by
	 * the used measures in cube measure order. tableMetadata gets one column per cubeIndexs entry,
	 * so slot i of a row lines up with column i. Example: used levels A.L1 and B.M1 with one key
	 * each plus one used measure give slots 0, 1 and 2, joinColumnIndex {0,1} when usedLevels
	 * lists A.L1 first, and measureColumnIndex {2}.
	 */
	private void populateColumnIndex( ) throws IOException,
			DataException
	{
		IDataSet4Aggregation.MetaInfo metaInfo = this.factableDataSet.getMetaInfo( );
		CubeMeta cubeMeta = new CubeMeta( this.cubeName, this.cube );
		List<IDimensionMeta> dimensions = cubeMeta.getDimensions( );
		List<IMeasureMeta> measures = cubeMeta.getMeasures( );
		cubeIndexs = new ArrayList<CubeIndex>( );
		List<ColumnMeta> columns = new ArrayList<ColumnMeta>( );
		for ( int i = 0; i < dimensions.size( ); i++ )
		{
			String dimName = dimensions.get( i ).getName( );
			List<ILevelMeta> levels = dimensions.get( i ).getLevels( );
			for ( int j = 0; j < levels.size( ); j++ )
			{
				String levelName = levels.get( j ).getName( );
				DimLevel dimLevel = new DimLevel(dimName,levelName);
				if(this.usedLevels.contains(dimLevel))
				{
					List<ILevelKeyMeta> keys = levels.get( j ).getKeys( );
					for ( int k = 0; k < keys.size( ); k++ )
					{
						cubeIndexs.add( new CubeIndex(
								CubeIndex.TYPE_LEVEL_KEY,
								getLevelKeyIndex( metaInfo,
										dimName,
										levelName,
										keys.get( k ).getName( ) ) ) );
						// When a level has several keys, each key overwrites this entry, so the
						// join uses the slot of the level's last key.
						this.joinColumnIndex[this.usedLevels.indexOf(dimLevel)] = cubeIndexs.size( ) - 1;
						columns.add( new ColumnMeta( keys.get( k )
								.getNativeName( ), keys.get( k ).getType( ) ) );
					}
				}
			}
		}
		for ( int i = 0; i < measures.size( ); i++ )
		{
			IMeasureMeta measureMeta = measures.get(i);
			int position = this.usedMeasures.indexOf(measureMeta.getName());
			if(position>=0)
			{
				// Recorded before the add, so it equals the index of the entry being added.
				this.measureColumnIndex[position] = this.cubeIndexs.size();
				cubeIndexs.add( new CubeIndex( CubeIndex.TYPE_MEASURE,
						new int[]{metaInfo.getMeasureIndex( measures.get( i )
								.getName( ) )} ) );
				columns.add( new ColumnMeta( measures.get( i ).getNativeName( ),
						measures.get( i ).getType( ) ) );
			}
		}
		tableMetadata = new FactTableMetadata( cubeName, columns );
	}
	
	/**
	 * This method return the joined values in order: dimension member keys,
	 * measures, aggregated values
	 * 
	 * @return Object[]
	 * @throws DataException
	 */
	protected Object[] populateNextValue( ) throws DataException
	{
		// The array length equals cubeIndexs.size(), because tableMetadata was built with one
		// column per entry.
		Object results[] = new Object[tableMetadata.getColumnCount( )];
		if(!this.getNextRow( results ))
			return null;
		Object[] values = this.getNextValue(results);
		// Fact rows whose keys are absent from the join tree make getNextValue return null and are
		// skipped; this method returns null only when the fact table runs out.
		while(values ==null)
		{
			if(!this.getNextRow(results))
				return null;
			values = this.getNextValue(results);
		}
		return values;
	}

	private Object[] getNextValue(Object[] results) throws DataException
	{
		//populate filter keys.
		Object[] filterKeys = new Object[this.joinColumnIndex.length];
		// Keys are gathered in usedLevels order, so the join tree must be keyed in that same
		// order.
		for(int i=0;i<filterKeys.length;i++)
		{
			filterKeys[i] = results[joinColumnIndex[i]];
		}
		
		//populate measure values.
		Object[] measureValues = new Object[this.measureColumnIndex.length];
		for(int i=0;i<measureValues.length;i++)
		{
			measureValues[i] = results[this.measureColumnIndex[i]];
		}
		// The current row's dimension positions let the join util add each dimension's member keys
		// to the result.
		return this.loopJoinUtil.calculateValues( filterKeys, this.factableDataSet.getDimensionPosition(), measureValues );
	}
	
	
	/**
	 * With an executor, the fact table iterator only visits dimension positions that pass the
	 * executor's script, simple level and measure filters; without one, it falls back to the
	 * inherited single-argument overload.
	 */
	protected FactTableRowIterator populateFactTableIterator(
			StopSign stopSign,CubeQueryExecutor executor ) throws IOException, DataException
	{
		if(executor !=null)
		{
			CubeQueryExecutorHelper cubeQueryExecutorHelper = new CubeQueryExecutorHelper(
					cube, executor.getComputedMeasureHelper(), null );
		
			cubeQueryExecutorHelper.setCubeQueryExecutor( executor );
		
			cubeQueryExecutorHelper.addJSFilter(executor.getDimensionFilterEvalHelpers());
			cubeQueryExecutorHelper.addSimpleLevelFilter( executor.getdimensionSimpleFilter() );
			cubeQueryExecutorHelper.addMeasureFilter(executor.getFacttableBasedFilterHelpers());
			// A filter option of 0 turns on hierarchy breaking; any other value leaves it off.
			cubeQueryExecutorHelper.setBreakHierarchy( executor.getCubeQueryDefinition( ).getFilterOption( )==0?true:false );
			IDiskArray[] dimPosition = cubeQueryExecutorHelper.getFilterResult( );
					
			return cubeQueryExecutorHelper.populateFactTableIterator( stopSign, dimPosition );
		}
		return this.populateFactTableIterator( stopSign );
	}
	
	
	private boolean getNextRow(Object[] results) throws DataException
	{
		try
		{
			if(!this.factableDataSet.next())
				return false;
			// Fills every slot, both keys and measures, before the join reads any of them.
			for ( int i = 0; i < cubeIndexs.size( ); i++ )
			{
				results[i] = populateColumnValue( i );
			}
			return true;
		}
		catch ( IOException e )
		{
			throw new DataException( "data.engine.ReadTempError", e );//$NON-NLS-1$
		}
	}
	
	private Object populateColumnValue( int columnIndex )
			throws DataException, IOException
	{
		// A measure entry stores one measure index. A level key or attribute entry stores three
		// numbers: the two getMember arguments and the position within the member's key or
		// attribute values. Entries of any other type read as null.
		CubeIndex cubeIndex = cubeIndexs.get( columnIndex );
		int[] indexArray = cubeIndex.getIndexArray( );
		if ( cubeIndex.isMeasure( ) )
		{
			return this.factableDataSet.getMeasureValue( indexArray[0] );
		}
		else if ( cubeIndex.isLevelKey( ) )
		{
			return factableDataSet.getMember( indexArray[0], indexArray[1] )
					.getKeyValues( )[indexArray[2]];
		}
		else if ( cubeIndex.isLevelAttribute( ) )
		{
			return factableDataSet.getMember( indexArray[0], indexArray[1] )
					.getAttributes( )[indexArray[2]];
		}
		else
		{
			return null;
		}
	}

}
