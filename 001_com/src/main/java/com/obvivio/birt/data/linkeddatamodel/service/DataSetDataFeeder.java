/*
 * Turns the stored columns of a data set into dictionary-encoded rows. For each field it builds a
 * sorted array of distinct values and an int array that holds, per row, the position of that row's
 * value in the array, adding both the dictionary and the codes to DataSetDataDictionary.
 * constructIndexAndDictionary must run before next, because it also fills the column order that
 * next and the dictionary both read columns through. next then walks rows from zero up to
 * totalCount and returns null after the last; close drops the code arrays.
 */
package com.obvivio.birt.data.linkeddatamodel.service;

import com.obvivio.birt.data.linkeddatamodel.api.IDataSetDataDictionary;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSetDataFeeder;
import com.obvivio.birt.data.storage.column.ColumnStoreFactory;
import com.obvivio.birt.data.storage.column.IColumnStoreMetadata;
import com.obvivio.birt.data.storage.column.IValueReader;
import com.obvivio.birt.data.storage.column.impl.BlockReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;
import org.eclipse.birt.data.engine.odi.IResultClass;

public class DataSetDataFeeder implements IDataSetDataFeeder
{

	private DataSetDataDictionary dict;
	private List<int[]> index;
	private int currentPosition;
	/**
	 * Every column overwrites this with its own row count, so the count of the last column
	 * processed is used for all.
	 */
	private int totalCount;
	// store the order of column ordered by its distinct value count.

	private int[] columnDistinctOrder;
	private StreamManager streamManager;
	private IResultClass resultClass;
	private IColumnStoreMetadata metadata;

	public DataSetDataFeeder( StreamManager manager, IResultClass resultClass )
			throws DataException
	{
		this.dict = new DataSetDataDictionary( resultClass );
		this.index = new ArrayList<int[]>( resultClass.getFieldCount( ) );
		this.streamManager = manager;
		this.resultClass = resultClass;
		metadata = ColumnStoreFactory.getMetadata( streamManager );
	}

	public void constructIndexAndDictionary( )
			throws DataException
	{
		
		// Distinct-value counts per column, in field order, used afterwards to rank the columns.
		ArrayList distinctCount = new ArrayList( );

		for ( int i = 0; i < this.resultClass.getFieldCount( ); i++ )
		{
			// A field without a name falls back to its alias, which is also the stream prefix read
			// below.
			String fieldName = this.resultClass.getFieldName( i + 1 ) != null ? this.resultClass.getFieldName( i + 1 ):this.resultClass.getFieldAlias( i + 1 );
			// the column is already stored with a dictionary
			if ( this.streamManager.hasInStream( DataEngineContext.DATASET_DATA_STREAM, StreamManager.ROOT_STREAM, StreamManager.BASE_SCOPE, fieldName
					+ "/diction/value" ) )
			{
				// Reads the column's already stored dictionary entries in their stored order.
				IValueReader dictReader = ColumnStoreFactory.createReader( IColumnStoreMetadata.NORMAL,
						streamManager,
						fieldName + "/diction"				 
						,resultClass.getFieldValueClass( i + 1 )
						);
				
				int dictEntryCount = dictReader.getCount( );

				long start = System.currentTimeMillis( );
				// mapper keeps the stored order so stored codes can be translated, while
				// toBeSortedMapper holds the same objects to be sorted; setting newIndex through
				// the sorted array updates the shared objects. For example, a stored dictionary
				// [c, a, b] sorts to [a, b, c], so mapper[0] (c) gets newIndex 2 and rows stored
				// with code 0 become 2.
				DictOldNewIndexMapper[] mapper = new DictOldNewIndexMapper[dictEntryCount];
				DictOldNewIndexMapper[] toBeSortedMapper = new DictOldNewIndexMapper[dictEntryCount];
				for ( int entry = 0; entry < dictEntryCount; entry++ )
				{
					mapper[entry] = new DictOldNewIndexMapper( dictReader.get( entry ) );
					toBeSortedMapper[entry] = mapper[entry];

				}
				dictReader.close( );
				
				// Sorting uses the mapper's natural ordering, and the binary search in
				// getColumnEcode relies on the dictionary being in this order.
				Arrays.sort( toBeSortedMapper );
				
				Comparable[] orderedDictionaryValueArray = new Comparable[mapper.length];
				
				for ( int entry = 0; entry < mapper.length; entry++ )
				{
					// No duplicate check here: each stored dictionary entry keeps its own sorted
					// slot.
					toBeSortedMapper[entry].newIndex = entry;
					orderedDictionaryValueArray[entry] = toBeSortedMapper[entry].value;

				}

				this.dict.addColumnDictionary( orderedDictionaryValueArray );

				distinctCount.add( dictEntryCount );
				
				BlockReader valueReader = new BlockReader( streamManager,
						fieldName,
						resultClass.getFieldValueClass( i + 1 ) 
						);
				
				int rowCount = valueReader.getCount( );
				this.totalCount = rowCount;
				int[] columnIndex = new int[rowCount];
				long middle = System.currentTimeMillis( );
				for ( int j = 0; j < rowCount; j++ )
				{
					// The block reader yields each row's old dictionary code as an Integer, which
					// mapper translates to the sorted position.
					columnIndex[j] = mapper[((Integer)valueReader.getEntryValue( j )).intValue( )].newIndex;
					
				}
				this.index.add( columnIndex );
				valueReader.close( );
				long timeUsedToPopulateIndex = System.currentTimeMillis( ) - middle;
				long timeUsedToProcessColumn = System.currentTimeMillis( ) - start;
				// Timing figures for this column are printed to standard output.
				System.out.println( "Time used to populate the new indexes:" + timeUsedToPopulateIndex );
				System.out.println( "Time used by create the column value and index:" + timeUsedToProcessColumn );
				System.out.println( "Map preparation time ratio:" + (timeUsedToProcessColumn - timeUsedToPopulateIndex)/(1.0*timeUsedToProcessColumn) );
			}
			else
			{
				// Without a stored dictionary, all raw row values are read and the dictionary is
				// built from them here.
				IValueReader columnReader = ColumnStoreFactory.createReader( metadata.getStorageType( fieldName ),
						streamManager,
						fieldName				 
						,resultClass.getFieldValueClass( i + 1 ) 
						);
				
				int rowCount = columnReader.getCount( );
				this.totalCount = rowCount;
				Object[] valueList = new Object[rowCount];
				for ( int j = 0; j < rowCount; j++ )
				{
					valueList[j] = columnReader.get( j );
				}
				
				DictOldNewIndexMapper[] mapper = new DictOldNewIndexMapper[rowCount];
				DictOldNewIndexMapper[] toBeSortedMapper = new DictOldNewIndexMapper[rowCount];
				for ( int entry = 0; entry < rowCount; entry++ )
				{
					mapper[entry] = new DictOldNewIndexMapper( valueList[entry] );
					toBeSortedMapper[entry] = mapper[entry];
				}

				// After sorting, runs of equal values share one code; for rows [b, a, b] the
				// sorted run a, b, b gets codes 0, 1, 1, the dictionary becomes [a, b], and the
				// row-order codes are [1, 0, 1].
				Arrays.sort( toBeSortedMapper );
				int newIndex = 0;
				List dictList = new ArrayList( );
				// a column without rows has an empty dictionary
				if ( rowCount > 0 )
				{
					toBeSortedMapper[0].newIndex = newIndex;
					dictList.add( toBeSortedMapper[0].value );
				}
				
				for ( int entry = 1; entry < rowCount; entry++ )
				{
					// A new code starts only when a value differs from its sorted predecessor.
					if ( !toBeSortedMapper[entry].hasSameValue( toBeSortedMapper[entry - 1] ) )
					{
						dictList.add( toBeSortedMapper[entry].value );
						newIndex++;
					}

					toBeSortedMapper[entry].newIndex = newIndex;
				}

				int[] columnIndex = new int[rowCount];

				for ( int entry = 0; entry < mapper.length; entry++ )
				{
					columnIndex[entry] = mapper[entry].newIndex;

				}

				distinctCount.add( dictList.size( ) );
				this.dict.addColumnDictionary( dictList.toArray( ) );

				columnReader.close( );

				this.index.add( columnIndex );
			}
		}
		// Each entry becomes the rank of that column's distinct count among all columns, with ties
		// broken in field order. For counts [5, 2, 5] the sorted list is [2, 5, 5]: column 0 finds
		// 5 at 1, column 1 finds 2 at 0, and column 2 finds 5 at 2, because slot 1 was overwritten
		// with -1, giving [1, 0, 2].
		this.columnDistinctOrder = new int[this.resultClass.getFieldCount( )];
		// The clone keeps the counts in field order while the original list is sorted.
		ArrayList distinctCountCopy = (ArrayList)distinctCount.clone( );
		Collections.sort( distinctCount );

		for ( int i = 0; i < this.columnDistinctOrder.length; i++ )
		{
			int distinctIndex = distinctCount.indexOf( distinctCountCopy.get( i ) );
			distinctCount.set( distinctIndex, -1 );
			this.columnDistinctOrder[i] = distinctIndex;
		}
		// Sharing the same array keeps dictionary lookups aligned with the codes returned by next.
		this.dict.setOrderByDistinctValueCount( this.columnDistinctOrder );

	}

	public int[] next( )
	{
		// Null signals that every row has been returned.
		if ( this.currentPosition >= totalCount )
			return null;
		
		// Each call builds a new array, so returned rows are not overwritten by later calls.
		int[] row = new int[this.resultClass.getFieldCount( )];
		for ( int i = 0; i < row.length; i++ )
		{
			row[i] = index.get( this.columnDistinctOrder[i] )[this.currentPosition];
		}

		++this.currentPosition;

		return row;
	}
	
	public void close( )
	{
		// Only the row codes and order are dropped; the dictionary stays reachable through
		// getDataDictionary.
		columnDistinctOrder = null;
		index = null;
	}
	public IDataSetDataDictionary getDataDictionary( )
	{
		return this.dict;
	}
	public int getNumberOfColumn( )
	{
		return this.resultClass.getFieldCount( );
	}

}
