/*
 * Runs cube queries on a VirtualCube by first narrowing the fact table to a set of row ids and
 * then aggregating only those rows. onePassExecute intersects the dimension filter result with any
 * position filters that populateAggrMeasureFilterResult stored in cubePosFilters. It then feeds
 * the rows through VirtualFactTableRowIterator, VirtualDataSetFromOriginalCube and
 * VirtualAggregationExecutor. The casts require the cube, its dimensions and the stored position
 * filters to be of these virtual types. When no filter yields a set, the null row set is handed to
 * the iterator unchanged.
 */
package com.obvivio.birt.data.linkeddatamodel.service.cube;

import com.obvivio.birt.data.linkeddatamodel.service.cube.filter.VirtualCubePositionFilter;

import it.uniroma3.mat.extendedset.intset.IntSet;

import java.io.IOException;
import java.util.List;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.StopSign;
import org.eclipse.birt.data.engine.olap.data.api.CubeQueryExecutorHelper;
import org.eclipse.birt.data.engine.olap.data.api.IAggregationResultSet;
import org.eclipse.birt.data.engine.olap.data.api.IBindingValueFetcher;
import org.eclipse.birt.data.engine.olap.data.api.IComputedMeasureHelper;
import org.eclipse.birt.data.engine.olap.data.api.IDimensionResultIterator;
import org.eclipse.birt.data.engine.olap.data.api.cube.ICube;
import org.eclipse.birt.data.engine.olap.data.api.cube.IDimension;
import org.eclipse.birt.data.engine.olap.data.impl.AggregationDefinition;
import org.eclipse.birt.data.engine.olap.data.impl.aggregation.AggregationExecutor;
import org.eclipse.birt.data.engine.olap.data.impl.aggregation.IDataSet4Aggregation;
import org.eclipse.birt.data.engine.olap.data.impl.facttable.IFactTableRowIterator;
import org.eclipse.birt.data.engine.olap.data.util.IDiskArray;
import org.eclipse.birt.data.engine.olap.impl.query.CubeQueryExecutor;
import org.eclipse.birt.data.engine.olap.util.filter.IJSFacttableFilterEvalHelper;

public class VirtualCubeQueryExecutorHelper extends CubeQueryExecutorHelper
{
	
	/**
	 * Builds the helper with no computed measure helper and no binding value fetcher.
	 */
	public VirtualCubeQueryExecutorHelper( ICube cube ) throws DataException
	{
		this( cube, null, null );
	}
	
	public VirtualCubeQueryExecutorHelper(
			ICube cube, IComputedMeasureHelper computedMeasureHelper,
			IBindingValueFetcher fetcher ) throws DataException
			
	{
		super( cube, computedMeasureHelper, fetcher );
	}
	
	private IntSet getDimensionFilterResult() throws DataException
	{
		IDimension[] dimensions = cube.getDimesions( );
		// Stays null until some dimension returns a set; after that a null result leaves the
		// running set unchanged and a non-null one is intersected with it. With results {1,2,3}
		// and {2,3,4} the set becomes {2,3}, and with no dimensions it stays null.
		IntSet facttablePosition = null;
		for ( int i = 0; i < dimensions.length; i++ )
		{
			VirtualDimension dimension = (VirtualDimension) dimensions[i];
			List jsFilters = getDimensionJSFilterList( dimension.getName( ) );
			VirtualDimensionFilterHelper filterHelper = new VirtualDimensionFilterHelper( dimension,
					simpleLevelFilters,
					levelFilters,
					jsFilters,
					isBreakHierarchy );
			if ( facttablePosition == null )
				facttablePosition = filterHelper.getFilterResult( );
			else
			{
				IntSet filterResult = filterHelper.getFilterResult( );
				facttablePosition = filterResult == null ? facttablePosition
						: facttablePosition.intersection( filterResult );
			}
		}
		return facttablePosition;
	}
	
	protected IDimensionResultIterator[] populateDimensionResultIterator(
			IDiskArray[] position, StopSign stopSign )
			throws DataException, IOException
	{
		IDimension[] dimensions = this.cube.getDimesions( );
		// Builds one iterator per cube dimension, in the order getDimesions returns them, from
		// only the dimension and the stop sign.
		VirtualDimensionResultIterator[] dimResultSet = new VirtualDimensionResultIterator[dimensions.length];
		for ( int i = 0; i < dimensions.length; i++ )
		{
			dimResultSet[i] = new VirtualDimensionResultIterator( dimensions[i],
					stopSign );
		}
		return dimResultSet;
	}
	
	protected IDataSet4Aggregation getDataSet4Aggregation(
			IFactTableRowIterator factTableRowIterator,
			IDimensionResultIterator[] dimensionIterator,
			IComputedMeasureHelper computedMeasureHelper )
	{
		return new VirtualDataSetFromOriginalCube( factTableRowIterator,
				dimensionIterator,
				computedMeasureHelper );
	}
	
	protected IAggregationResultSet[] onePassExecute(
			AggregationDefinition[] aggregations, StopSign stopSign )
			throws DataException, IOException, BirtException
	{
		IntSet facttablePosition = getDimensionFilterResult( );
		IntSet selectedFacttableRows = null;
		// The first stored filter seeds the set and each further one narrows it by intersection; a
		// null cubePosFilters skips the loop.
		for ( int i = 0; cubePosFilters != null && i < cubePosFilters.size( ); i++ )
		{
			IntSet selected = ( (VirtualCubePositionFilter) cubePosFilters.get( i ) ).getValidRows( );
			if ( selectedFacttableRows == null )
				selectedFacttableRows = selected;
			selectedFacttableRows = selectedFacttableRows.intersection( selected );
		}
		// When both sets exist the result is their intersection, when only position filters exist
		// it is their rows, and otherwise the dimension result, possibly null, is kept.
		if ( selectedFacttableRows != null && facttablePosition != null )
			facttablePosition = selectedFacttableRows.intersection( facttablePosition );
		else if ( selectedFacttableRows != null )
			facttablePosition = selectedFacttableRows;
		VirtualFactTableRowIterator factTableRowIterator = new VirtualFactTableRowIterator( (VirtualCube) cube,
				computedMeasureHelper,
				facttablePosition,
				stopSign );
		// Add measure filters.
		for ( int i = 0; measureFilters != null && i < measureFilters.size( ); i++ )
			factTableRowIterator.addMeasureFilter( (IJSFacttableFilterEvalHelper) measureFilters.get( i ) );
		IDimensionResultIterator[] dimensionResultIterators = populateDimensionResultIterator( null,
				stopSign );
		IDataSet4Aggregation dataSet4Aggregation = getDataSet4Aggregation( factTableRowIterator,
				dimensionResultIterators,
				computedMeasureHelper );
		// The executor reads dimensions through a VirtualCubeDimensionReader and gets the data set
		// built above, which VirtualAggregationExecutor casts when it records row positions.
		AggregationExecutor aggregationCalculatorExecutor = new VirtualAggregationExecutor( new VirtualCubeDimensionReader( (VirtualCube) cube ),
				dataSet4Aggregation,
				aggregations,
				memoryCacheSize );
		aggregationCalculatorExecutor.setMaxDataObjectRows( maxDataObjectRows );
		return aggregationCalculatorExecutor.execute( stopSign );
	}
	
	protected CubeQueryExecutorHelper createCubeQueryExecutorHelper(
			ICube cube, IComputedMeasureHelper computedMeasureHelper,
			IBindingValueFetcher fetcher ) throws DataException
	{
		// Returns a new virtual helper, so helpers made through this hook treat the cube the same
		// way.
		return new VirtualCubeQueryExecutorHelper( cube,
				computedMeasureHelper,
				fetcher );
	}
	
	protected boolean populateAggrMeasureFilterResult(
			ICube cube, IAggregationResultSet[] resultSet,
			List aggrMeasureFilters, CubeQueryExecutor cubeQueryExecutor,
			IBindingValueFetcher fetcher ) throws DataException,
			IOException
	{
		VirtualAggrMeasureFilterHelper filter = new VirtualAggrMeasureFilterHelper( cube,
				resultSet );
		filter.setQueryExecutor( cubeQueryExecutor );
		filter.setBindingValueFetcher( fetcher );
		// The filters stored here are read back by onePassExecute, where they narrow the fact rows
		// before aggregation.
		cubePosFilters = filter.getCubePosFilters( aggrMeasureFilters );
		// Null means no position filters were produced; the result sets are cleared and false is
		// returned, and otherwise true is returned.
		if ( cubePosFilters == null )
		{
			// This will reset currentIndex of resultSet to make it can be
			// accessed again;
			for ( int i = 0; i < resultSet.length; i++ )
				resultSet[i].clear( );
			return false;
		}
		return true;
	}
}
