/*
 * Aggregation executor that records on each aggregation row the fact table row index it came from,
 * as reported by VirtualDataSetFromOriginalCube. createRow4Aggregation stores the position when a
 * row is created, and addPosition adds the current position to an existing row. Both casts require
 * the data set given to the constructor to be of that class.
 */
package com.obvivio.birt.data.linkeddatamodel.service.cube;

import java.io.IOException;

import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.olap.data.impl.AggregationDefinition;
import org.eclipse.birt.data.engine.olap.data.impl.aggregation.AggregationExecutor;
import org.eclipse.birt.data.engine.olap.data.impl.aggregation.ICubeDimensionReader;
import org.eclipse.birt.data.engine.olap.data.impl.aggregation.IDataSet4Aggregation;
import org.eclipse.birt.data.engine.olap.data.impl.aggregation.Row4Aggregation;

public class VirtualAggregationExecutor extends AggregationExecutor
{
	
	public VirtualAggregationExecutor(
			ICubeDimensionReader cubeDimensionReader,
			IDataSet4Aggregation dataSet4Aggregation,
			AggregationDefinition[] aggregations, long memoryCacheSize )
			throws IOException, DataException
	{
		super( cubeDimensionReader, dataSet4Aggregation, aggregations, memoryCacheSize );
	}
	
	protected Row4Aggregation createRow4Aggregation( )
	{
		VirtualRow4Aggregation aggregationRow = new VirtualRow4Aggregation( );
		// The position is the row index the data set's fact row iterator is on at the moment of
		// the call.
		aggregationRow.addFacttablePosition( ( (VirtualDataSetFromOriginalCube)dataSet4Aggregation ).getFacttablePosition( ));
		return aggregationRow;
	}
	
	protected void addPosition( Row4Aggregation aggregationRow )
	{
		( (VirtualRow4Aggregation) aggregationRow ).addFacttablePosition( ( (VirtualDataSetFromOriginalCube)dataSet4Aggregation ).getFacttablePosition( ));
	}

}
