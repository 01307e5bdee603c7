/*
 * Holds a column's dictionary values as an array in ascending order, so a value's position serves
 * as its code and lookups use binary search with the CompareUtil comparator. When built from an
 * IValueReader, it reads every entry and sorts positions by value, using primitive arrays for
 * integer and double columns. It then records oldToNewMapper to translate reader-order positions
 * into sorted ones, and closes the reader. The array constructor takes values as given. getSize
 * sums per-value sizes once and caches the total.
 */
package com.obvivio.birt.data.linkeddatamodel.service;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IColumnDictionary;
import com.obvivio.birt.data.linkeddatamodel.impl.Sorter;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.CompareUtil;
import com.obvivio.birt.data.storage.column.IValueReader;

import java.util.Arrays;
import java.util.logging.Logger;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.executor.cache.SizeOfUtil;

public class ColumnDictionary implements IColumnDictionary
{
	private static Logger logger = Logger.getLogger( ColumnDictionary.class.getName( ) );

	private Object[] values;
	private int[] oldToNewMapper;	//original index -> sorted index
	private int dataType;
	private String name;
	/**
	 * Cached result of getSize; 0 means not yet computed.
	 */
	private long size = 0;

	public ColumnDictionary( IValueReader valueReader, String name,
			int dataType ) throws DataException
	{
		this.dataType = dataType;
		this.name = name;
		populateDictionary( valueReader );
	}

	public ColumnDictionary( Object[] values, String name, int dataType )
	{
		// getIndex and getAdjacent binary-search this array, so it must already be in comparator
		// order; oldToNewMapper is not built here.
		this.values = values;
		this.name = name;
		this.dataType = dataType;
	}

	public int getDataType( )
	{
		return this.dataType;
	}

	private void populateDictionary( IValueReader dictReader )
			throws DataException
	{
		int dictEntryCount = dictReader.getCount( );
		long start = System.currentTimeMillis( );

		//sort the index positions based on comparison of the
		// actual object value
		int[] target = new int[dictEntryCount];
		Object[] orderedDictionaryValueArray = new Object[dictEntryCount];
		oldToNewMapper = new int[dictEntryCount];
		Object value;

		// Nulls are stored as the lowest primitive value so they sort first, and are turned back
		// into null when copied out.
		if ( this.dataType == DataType.INTEGER_TYPE )
		{
			int[] baseValues = new int[dictEntryCount];
			for ( int i = 0; i < dictEntryCount; i++ )
			{
				value = dictReader.get( i );
				if ( value != null )
					baseValues[i] = ( (Integer) value ).intValue( );
				else
					baseValues[i] = Integer.MIN_VALUE;
				target[i] = i;
			}

			// target is then read as original positions in value order; e.g. reader values [30,
			// null, 10] give target [1, 2, 0], values [null, 10, 30] and oldToNewMapper [2, 0, 1].
			Sorter.sort( baseValues, target );

			for ( int i = 0; i < dictEntryCount; i++ )
			{
				orderedDictionaryValueArray[i] = baseValues[target[i]] == Integer.MIN_VALUE?null:Integer.valueOf(baseValues[target[i]]);
				oldToNewMapper[target[i]] = i;
			}
		}
		else if ( this.dataType == DataType.DOUBLE_TYPE )
		{
			double[] baseValues = new double[dictEntryCount];
			for ( int i = 0; i < dictEntryCount; i++ )
			{
				value = dictReader.get( i );
				if ( value != null )
					baseValues[i] = ( (Double) value ).doubleValue( );
				else
					baseValues[i] = Double.NEGATIVE_INFINITY;
				target[i] = i;
			}

			Sorter.sort( baseValues, target );

			for ( int i = 0; i < dictEntryCount; i++ )
			{
				orderedDictionaryValueArray[i] = baseValues[target[i]] == Double.NEGATIVE_INFINITY?null:Double.valueOf(baseValues[target[i]]);
				oldToNewMapper[target[i]] = i;
			}
		}
		else
		{
			Object[] baseValues = new Object[dictEntryCount];
			for ( int i = 0; i < dictEntryCount; i++ )
			{
				baseValues[i] = dictReader.get( i );
				target[i] = i;
			}

			Sorter.sort( baseValues, target );

			for ( int i = 0; i < dictEntryCount; i++ )
			{
				orderedDictionaryValueArray[i] = baseValues[target[i]];
				oldToNewMapper[target[i]] = i;
			}
		}

		this.values = orderedDictionaryValueArray;

		dictReader.close( );

		logger.fine( "Create dictioniary uses:"
				+ ( System.currentTimeMillis( ) - start ) );
	}

	public Object getValue( int valueIndex )
	{
		return values[valueIndex];
	}

	public int getIndex( Object value ) throws LinkedDataModelException
	{
		try
		{
			int result = Arrays.binarySearch( values, value,
					CompareUtil.getComparator( ) );
			if ( result >= 0 )
			{
				return result;
			}
			else
			{
				// Integer.MAX_VALUE is the not-found result, never a valid array position.
				return Integer.MAX_VALUE;
			}
		}
		catch ( ClassCastException e )
		{
			try
			{
				int result = Arrays.binarySearch( values, DataTypeUtil.convert( value, dataType ), CompareUtil.getComparator( ) );
				if ( result >= 0 )
					return result;
				else
					return Integer.MAX_VALUE;
			}
			catch ( BirtException e1 )
			{
				throw new LinkedDataModelException( e1 );
			}
		}
	}

	public int mapToNewIndex( int oldIndex )
	{
		return oldToNewMapper[oldIndex];
	}

	public int getColumnSize( )
	{
		return values.length;
	}

	public String getName( )
	{
		return this.name;
	}

	public int[] getAdjacent( Object value ) throws LinkedDataModelException
	{
		int result = Arrays.binarySearch( values, value,
				CompareUtil.getComparator( ) );
		if ( result >= 0 )
		{
			return new int[]{
					result, result
			};
		}
		else
		{
			// binarySearch returns -(insertion point) - 1, and the recovered insertion point gives
			// the neighbours below and above; e.g. values [10, 20, 30] and 25 give [1, 2], while 5
			// gives [-1, 0] and 35 gives [2, 3], so either end can lie outside the array.
			result = -( result + 1 );
			return new int[]{
					result - 1, result
			};
		}
	}

	public Object[] getData( ) throws LinkedDataModelException
	{
		return values;
	}

	public long getSize( ) throws LinkedDataModelException
	{
		// An empty dictionary sums to 0 and is therefore recomputed on every call.
		if ( size > 0 )
			return size;
		
		Class clazz = DataType.getClass( this.dataType );
		for ( Object o : values )
		{
			size += SizeOfUtil.sizeOf( clazz, o );
		}
		return size;
	}
}
