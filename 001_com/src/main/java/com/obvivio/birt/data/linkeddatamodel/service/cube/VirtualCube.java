package com.obvivio.birt.data.linkeddatamodel.service.cube;

import com.obvivio.birt.data.linkeddatamodel.service.LinkedDataResultIterator;

import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.olap.data.api.MeasureInfo;
import org.eclipse.birt.data.engine.olap.data.api.cube.IDimension;
import org.eclipse.birt.data.engine.olap.data.impl.Cube;

/**
 * Cube over the rows of a linked data set: nothing is stored, the fact table is the tabular
 * result itself and the dimensions are built from it in memory.
 */
public class VirtualCube extends Cube
{
	private LinkedDataResultIterator factTable;
	//[dimension][level][key] gives the fact table column of the key
	private int[][][] dimensionLevelIndex;
	private int[][][] dimensionAttributeIndex;
	private MeasureInfo[] measureInfo;
	private int[] measureIndex;

	/**
	 * Fills the dimensions (VirtualDimension) from the fact table, whose row positions become the
	 * fact table row ids.
	 */
	public VirtualCube( String name, LinkedDataResultIterator factTable,
			IDimension[] dimensions, int[][][] dimensionLevelIndex,
			int[][][] dimensionAttributeIndex, MeasureInfo[] measureInfo,
			int[] measureIndex ) throws DataException
	{
		// There is no document manager, as nothing is stored.
		super( name, null );
		this.factTable = factTable;
		// Set before populateDimension below, which fills these same dimension objects.
		this.dimension = dimensions;
		this.dimensionLevelIndex = dimensionLevelIndex;
		this.dimensionAttributeIndex = dimensionAttributeIndex;
		this.measureInfo = measureInfo;
		this.measureIndex = measureIndex;
		// Runs last, once every index is set, and fills the dimensions from the rows of the fact
		// table.
		VirtualDimensionUtil.populateDimension( factTable,
				dimensionLevelIndex,
				dimensionAttributeIndex,
				dimensions );
	}

	public MeasureInfo[] getMeasureInfo( )
	{
		return measureInfo;
	}

	public LinkedDataResultIterator getFactTableIterator( )
	{
		return factTable;
	}

	public int[][][] getDimensionLevelIndex( )
	{
		return dimensionLevelIndex;
	}

	public int[][][] getDimensionAttributeIndex( )
	{
		return dimensionAttributeIndex;
	}

	public int[] getMeasureIndex( )
	{
		return measureIndex;
	}

	/**
	 * Names come in measureInfo order.
	 */
	public String[] getMeasureNames( )
	{
		String[] names = new String[measureInfo.length];
		for ( int i = 0; i < names.length; i++ )
			names[i] = measureInfo[i].getMeasureName( );
		return names;
	}
}
