package com.obvivio.birt.data.api.dataset;

import org.eclipse.birt.data.engine.api.IBaseResultIterator;
import org.eclipse.birt.data.engine.api.IBaseResultMetaData;
import org.eclipse.birt.data.engine.core.DataException;

/**
 * Computes a derived data set from source data sets; every step may throw DataException.
 */
abstract public class DerivedDataSetCalculator {

	/**
	 * get source datasets
	 * @return
	 */
	public abstract String[] getSourceDataSets() throws DataException;
	
	/**
	 * Gets the metadata of the source data sets as an array, like the iterators passed to
	 * calculate.
	 */
	public abstract void prepare( IBaseResultMetaData[] dataSetsMetaData ) throws DataException;
	
	/**
	 * get metadata
	 * 
	 * @return
	 */
	public abstract IBaseResultMetaData getMetaData() throws DataException;

	/**
	 * calculate result based on source datasets
	 * 
	 * @param sourceResultsets
	 * @return
	 */
	public abstract IBaseResultIterator calculate(IBaseResultIterator[] sourceResultsets ) throws DataException;
	
	/**
	 * get index of source datasets
	 * @return
	 */
	public abstract String[] getSourceDataSetsIndex()	throws DataException;
}
