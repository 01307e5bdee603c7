/*
 * Creates an in-memory loader for one column of a single data set's column store, choosing the
 * loader by the column's storage type in the store metadata. RLE columns either stay as run-level
 * loaders or, when they have many entries, are expanded into one value per row. Plain and
 * string-compressed columns are read row by row. Row-wise loading keeps integers as raw values and
 * turns other types into a sorted dictionary of distinct values plus a per-row index into it.
 */
package com.obvivio.birt.data.linkeddatamodel.service;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IBaseColumnLoader;
import com.obvivio.birt.data.linkeddatamodel.api.IRLEColumnLoader;
import com.obvivio.birt.data.linkeddatamodel.api.server.IColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IColumnLoaderCreator;
import com.obvivio.birt.data.linkeddatamodel.impl.ArrayFeeder;
import com.obvivio.birt.data.linkeddatamodel.impl.DoubleArrayFeeder;
import com.obvivio.birt.data.linkeddatamodel.impl.Sorter;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.CompareUtil;
import com.obvivio.birt.data.storage.column.ColumnStoreFactory;
import com.obvivio.birt.data.storage.column.IColumnStoreMetadata;
import com.obvivio.birt.data.storage.column.IValueReader;
import com.obvivio.birt.data.storage.column.impl.BlockReader;

import it.uniroma3.mat.extendedset.intset.IntSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;

public class SingleDataSetColumnLoaderCreator implements IColumnLoaderCreator
{
	private static Logger logger = Logger.getLogger( SingleDataSetColumnLoaderCreator.class.getName( ) );
	
	private StreamManager manager;
	/**
	 * Storage metadata, read once in the constructor and consulted on every createColumn call.
	 */
	private IColumnStoreMetadata columnStoreMeta;
	
	public SingleDataSetColumnLoaderCreator( StreamManager strManager ) throws DataException
	{
		this.manager = strManager;
		this.columnStoreMeta = ColumnStoreFactory.getMetadata( strManager );
	}
	
	/**
	 * Returns null for a column whose storage type is none of the handled kinds; any failure is
	 * printed and rethrown wrapped in LinkedDataModelException.
	 */
	public IBaseColumnLoader createColumn( IColumnDefinition column )
		throws LinkedDataModelException
	{
		long start = System.currentTimeMillis( );
		try{
			short columnType = columnStoreMeta.getStorageType( column.getName() );
			IBaseColumnLoader result = null;
			if ( columnType == IColumnStoreMetadata.RLE_ENCODE_BLOCK || columnType == IColumnStoreMetadata.RLE_INT_BLOCK )
			{
				BlockReader br = (BlockReader) ColumnStoreFactory.createReader( columnType, manager, column.getName(), DataType.getClass( column.getDataType( ) ), true );
				int entryCount = br.getBlockMeta( ).getEntriesCount( );
				// Expansion needs both many entries relative to rows and at least 1000 entries:
				// with 3000 rows, 1200 entries expand (1200 >= 1000 on both tests), while 500
				// entries stay run-level.
				if ( entryCount >= br.getCount( ) / 3 && entryCount >= 1000 )
				{
					// RLE_INT_BLOCK columns hold their values directly and get a loader built from
					// name and type; RLE_ENCODE_BLOCK columns also need the dictionary stored
					// under the column name plus "/diction".
					result = loadLeafValueDataFromRLEStorage( columnType == IColumnStoreMetadata.RLE_INT_BLOCK? 
							new RLEColumnLoader( br, column.getName(),column.getDataType( ) ): new RLEColumnLoader( br, new ColumnDictionary( ColumnStoreFactory.createReader( IColumnStoreMetadata.NORMAL,
							manager,
							column.getName() + "/diction",
							DataType.getClass( column.getDataType( ) ), true), column.getName( ),column.getDataType( ))), null  );
				}
				else
				{
					result = columnType == IColumnStoreMetadata.RLE_INT_BLOCK? 
							new RLEColumnLoader( br, column.getName(),column.getDataType( ) ): new RLEColumnLoader( br, new ColumnDictionary( ColumnStoreFactory.createReader( IColumnStoreMetadata.NORMAL,
							manager,
							column.getName() + "/diction",
							DataType.getClass( column.getDataType( ) ), true), column.getName( ),column.getDataType( )));
				}
			}
			else if ( columnType == IColumnStoreMetadata.NORMAL )
			{		
				IValueReader valueReader = ColumnStoreFactory.createReader( IColumnStoreMetadata.NORMAL, manager, column.getName(),DataType.getClass( column.getDataType( ) ), true);
				// indexSet is null here, so every stored row is loaded.
				result = loadLeafDataFromNormalStorage( column.getName( ), column.getDataType( ), valueReader, null );			
			}
			else if ( columnType == IColumnStoreMetadata.STRING_COMPRESS )
			{
				IValueReader valueReader = ColumnStoreFactory.createReader( IColumnStoreMetadata.STRING_COMPRESS, manager, column.getName(),DataType.getClass( column.getDataType( ) ), true);
				result = loadLeafDataFromNormalStorage( column.getName( ), column.getDataType( ), valueReader, null );			
			}
			logger.fine( "Load column : " + column.getName( ) + " uses: " + (System.currentTimeMillis( ) - start ));
			return result;
		}catch(Exception e)
		{
			e.printStackTrace( );
			throw new LinkedDataModelException( e );
		}
	}
	
	private ColumnLoader loadLeafDataFromNormalStorage(String name, int type,
			IValueReader columnReader, IntSet indexSet) throws BirtException
	{
		// Integers skip the dictionary: their values go straight into the per-row array.
		if(DataType.INTEGER_TYPE == type)
			return createIntColumnLoader(name, type, columnReader, indexSet);
		
		return createObjectColumnLoader(name, type, columnReader, indexSet);
	}
	
	/**
	 * Stores each integer as is, with Integer.MIN_VALUE standing for null, and pairs the array
	 * with an IntColumnDictionary that holds only the name. With a filter, slot i holds the i-th
	 * row the set's iterator yields.
	 */
	private ColumnLoader createIntColumnLoader(String name, int type,
			IValueReader columnReader, IntSet indexSet) throws BirtException
	{
		int rowCount = indexSet == null? columnReader.getCount( ): indexSet.size( );
	    int[] values = new int[rowCount];
	    if ( indexSet != null )
		{
			IntSet.IntIterator iter = indexSet.iterator( );
			for ( int i = 0; iter.hasNext( ); i++ )
			{
				Integer value = (Integer) columnReader.get( iter.next( ) );
				values[i] = value == null? Integer.MIN_VALUE: value;
			}
		}
		else
		{
			for ( int i = 0; i < rowCount; i++ )
			{
				Integer value = (Integer) columnReader.get( i );
				values[i] = value == null? Integer.MIN_VALUE: value;
			}
		}
		return new ColumnLoader( values, new IntColumnDictionary( name ) );
	}
	
	/**
	 * Turns non-integer values into a sorted dictionary of distinct values plus, for each row, the
	 * index of its value in that dictionary. Doubles use primitive arrays and a DoubleArrayFeeder;
	 * every other type uses boxed objects compared through CompareUtil.
	 */
	private ColumnLoader createObjectColumnLoader(String name, int type,
			IValueReader columnReader, IntSet indexSet) throws DataException,
			BirtException
	{
		int dictEntryCount = indexSet == null? columnReader.getCount( ): indexSet.size( );		
		long start = System.currentTimeMillis( );
		int[] order = new int[dictEntryCount];
		int[] columnIndex = new int[dictEntryCount];
		// Skipping this for an empty column matters, because both branches below read order[0]
		// unconditionally.
		if ( dictEntryCount > 0 )
		{
			if ( type == DataType.INTEGER_TYPE )
			{
				// Integer columns are handled by createIntColumnLoader, so an integer type
				// arriving here is reported as an incorrect status.
				throw new LinkedDataModelException( LinkedDataModelException.ErrorCode.IncorrectStatus, new Object[0] );
			}
			else if ( type == DataType.DOUBLE_TYPE )
			{
				double[] baseValues = new double[dictEntryCount];
				if(indexSet == null)
				{
					for ( int a = 0; a < dictEntryCount; ++a )
					{
						Object value = columnReader.get( a );
						// Null is stored as Double.MIN_VALUE, so it still takes part in sorting
						// and de-duplication.
						if(value == null)
							value = Double.MIN_VALUE;
						baseValues[a] = (Double) value;
						order[a] = a;
					}					
				}
				else
				{
					IntSet.IntIterator iterator = indexSet.iterator( );
					for (int a = 0; a < dictEntryCount; ++a) {
						Object value = columnReader.get( iterator.next( ) );
						if(value == null)
							value = Double.MIN_VALUE;
						baseValues[a] = (Double) value;
						order[a] = a;
					}					
				}

				// The loop below reads both baseValues and columnIndex through order, so after
				// this call order lists row positions by ascending value. Example: [2.0, 1.0, 2.0]
				// gives order [1, 0, 2], dictionary [1.0, 2.0] and columnIndex [1, 0, 1].
				Sorter.sort( baseValues, order );
				DoubleArrayFeeder feeder = new DoubleArrayFeeder( );
				int newIndex = 0;
				columnIndex[order[0]] = newIndex;
				feeder.add( baseValues[order[0]] );
				for ( int a = 1; a < order.length; ++a )
				{
					// Doubles are compared with !=, so equal values, including several nulls
					// stored as Double.MIN_VALUE, share one dictionary slot.
					if ( baseValues[order[a - 1]] != baseValues[order[a]] )
					{
						feeder.add( baseValues[order[a]] );
						++newIndex;
					}
					columnIndex[order[a]] = newIndex;
				}

				// The null-aware dictionary is chosen when Double.MIN_VALUE, which stands for null,
				// is among the values; it sorts after zero and any negative value.
				double[] dictionaryValues = feeder.get( );
				// The binary search is valid because the feeder received the values in ascending
				// order.
				DoubleColumnDictionary dictionary = Arrays.binarySearch( dictionaryValues, Double.MIN_VALUE ) >= 0? new DoubleColumnDictionaryWithNullValue( dictionaryValues, name, type ): new DoubleColumnDictionary( dictionaryValues, name, type );
				return new ColumnLoader( columnIndex, dictionary );
			}
			else
			{
				List<Object> orderedDictionaryValueArray = new ArrayList<Object>( );
				Object[] baseValues = new Object[dictEntryCount];
				if(indexSet == null)
				{
					for ( int a = 0; a < dictEntryCount; ++a )
					{
						baseValues[a] = columnReader.get( a );
						order[a] = a;
					}					
				}
				else
				{
					IntSet.IntIterator iterator = indexSet.iterator( );
					for (int a = 0; a < dictEntryCount; ++a) {
						baseValues[a] = columnReader.get( iterator.next( ) );
						order[a] = a;
					}					
				}
				// Sorts row positions by value as in the double branch, so order[0] is a row
				// holding the smallest value.
				Sorter.sort( baseValues, order );

				int newIndex = 0;
				columnIndex[order[0]] = newIndex;
				orderedDictionaryValueArray.add( baseValues[order[0]] );
				for ( int a = 1; a < order.length; ++a )
				{
					// CompareUtil decides equality, so values it reports as equal collapse into
					// one dictionary entry even when they are distinct objects.
					if ( CompareUtil.compareObject( baseValues[order[a - 1]],
							baseValues[order[a]] ) != 0 )
					{
						orderedDictionaryValueArray.add( baseValues[order[a]] );
						++newIndex;
					}
					columnIndex[order[a]] = newIndex;
				}

				ColumnDictionary dictionary = new ColumnDictionary( orderedDictionaryValueArray.toArray( ), name, type );
				return new ColumnLoader( columnIndex, dictionary );
			}

		}
		else
		{
			// dictionary is empty
			ColumnDictionary dictionary = new ColumnDictionary( new Object[0],
					name,
					type );
			// columnIndex is an empty array here, matching zero rows.
			return new ColumnLoader( columnIndex, dictionary );
		}
	}
	
	/**
	 * Expands runs into one value per row: each run's value is added once for every row from its
	 * start to its end boundary inclusive, so start 10 and end 12 adds three. The dictionary is
	 * taken from the RLE loader unchanged.
	 */
	private ColumnLoader loadLeafValueDataFromRLEStorage( IRLEColumnLoader rleLoader, IntSet indexSet  )
		throws DataException, BirtException
	{
		ArrayFeeder values = new ArrayFeeder( );
		while ( rleLoader.next( ) )
		{
			values.add( rleLoader.getValue( ), rleLoader.getBoundaryEnd( )
					- rleLoader.getBoundaryStart( ) + 1 );
		}

		int[] valueArray = values.get( );
		return new ColumnLoader( valueArray, rleLoader.getDictionary( ) );
	}
}
