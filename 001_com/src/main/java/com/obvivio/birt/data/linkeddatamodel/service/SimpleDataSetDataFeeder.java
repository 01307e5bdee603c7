/*
 * Builds column loaders over a column store for one data set, optionally limited to the rows in an
 * IntSet. The constructor asks the store metadata how each named column is stored. RLE columns
 * with few entries relative to their rows become run-level loaders, kept as nodes and sorted by
 * entry count. Other RLE columns, and plain or string-compressed ones, are expanded into per-row
 * dictionary-index loaders, kept as leaves. All loaders walk the selected rows in the set's
 * iteration order, and callers read the results through getNodes and getLeaf after construction.
 */
package com.obvivio.birt.data.linkeddatamodel.service;

import com.obvivio.birt.data.linkeddatamodel.api.IColumnLoader;
import com.obvivio.birt.data.linkeddatamodel.api.IRLEColumnLoader;
import com.obvivio.birt.data.linkeddatamodel.impl.ArrayFeeder;
import com.obvivio.birt.data.storage.column.ColumnStoreFactory;
import com.obvivio.birt.data.storage.column.IColumnStoreMetadata;
import com.obvivio.birt.data.storage.column.IValueReader;
import com.obvivio.birt.data.storage.column.impl.BlockReader;

import it.uniroma3.mat.extendedset.intset.IntSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;
import org.eclipse.birt.data.engine.impl.index.IOrderedIntSetIterator;

public class SimpleDataSetDataFeeder {
	
	/**
	 * Run-level loaders for RLE columns whose entry count is below a third of their row count, in
	 * ascending order of entry count.
	 */
	private IRLEColumnLoader[] nodes;
	/**
	 * Per-row loaders: first the expanded RLE columns, then the plain and string-compressed ones,
	 * so this order can differ from the order of columnNames.
	 */
	private IColumnLoader[] leafs;
	
	public SimpleDataSetDataFeeder( StreamManager strManager, String[] columnNames, Class[] columnTypes, IntSet indexSet )
		throws DataException
	{
		try{
			IColumnStoreMetadata metadata = ColumnStoreFactory.getMetadata( strManager);
			List<BlockWithDict> nodes = new ArrayList<BlockWithDict>( );
			List<BlockWithDict> leafBlocks = new ArrayList<BlockWithDict>( );
			List<IValueReader> leafReaders = new ArrayList<IValueReader>( );
			for ( int i = 0; i < columnNames.length; i++ )
			{
				short columnType = metadata.getStorageType( columnNames[i]);
				// Columns of any other storage type get no loader at all.
				if ( columnType == IColumnStoreMetadata.RLE_ENCODE_BLOCK )
				{

					BlockReader br = (BlockReader) ColumnStoreFactory.createReader( IColumnStoreMetadata.RLE_ENCODE_BLOCK, strManager, columnNames[i],columnTypes[i]);
					// Integer division sets the cut: with 300 rows, a block of 50 entries (50 <
					// 100) becomes a node, while a block of 100 entries goes to the leaves.
					if ( br.getBlockMeta( ).getEntriesCount( ) < br.getCount( ) / 3 )
					{
						// The dictionary is read as a plain column from the stream named after the
						// column plus "/diction".
						nodes.add( new BlockWithDict( br, new ColumnDictionary( ColumnStoreFactory.createReader( IColumnStoreMetadata.NORMAL,
							strManager,
							columnNames[i] + "/diction",
							columnTypes[i]), columnNames[i],DataTypeUtil.toApiDataType( columnTypes[i]))) );
					}
					else
					{
						leafBlocks.add( new BlockWithDict( br, new ColumnDictionary( ColumnStoreFactory.createReader( IColumnStoreMetadata.NORMAL,
							strManager,
							columnNames[i] + "/diction",
							columnTypes[i]), columnNames[i],DataTypeUtil.toApiDataType( columnTypes[i]))) );
					}
				}
				else if ( columnType == IColumnStoreMetadata.NORMAL )
				{
					IValueReader valueReader = ColumnStoreFactory.createReader( IColumnStoreMetadata.NORMAL, strManager, columnNames[i], columnTypes[i]);
					leafReaders.add( valueReader );
				}
				else if ( columnType == IColumnStoreMetadata.STRING_COMPRESS )
				{
					IValueReader valueReader = ColumnStoreFactory.createReader( IColumnStoreMetadata.STRING_COMPRESS, strManager, columnNames[i], columnTypes[i]);
					leafReaders.add( valueReader );
				}
			}
			// Orders nodes by ascending entry count through BlockWithDict.compareTo, so the column
			// with the fewest entries comes first.
			Collections.sort( nodes );
			this.nodes = new IRLEColumnLoader[nodes.size( )];
			for ( int i = 0; i < nodes.size( ); i++ )
			{
				// Each filtered loader gets its own fresh iterator over indexSet, since one
				// iterator is used up by a single pass.
				this.nodes[i] = indexSet != null? new RLEColumnLoaderWithFilter( nodes.get( i ).br, nodes.get( i ).dict, toOrderedIterator( indexSet ) )
								: new RLEColumnLoader( nodes.get( i ).br, nodes.get( i ).dict );
			}
			leafs = new ColumnLoader[leafBlocks.size( )+leafReaders.size( )];
			long start = System.currentTimeMillis( );
			int i = 0;
			for ( ; i < leafBlocks.size( ); i++ )
			{
				leafs[i] = loadLeafValueDataFromStorage( indexSet, leafBlocks.get(  i ) );
			}
			for ( ; i < leafBlocks.size( ) + leafReaders.size( ); i++ )
			{
				// Name and type are passed as null and 0 here, so these dictionaries carry no
				// column name or data type.
				leafs[i] = loadNormalBlockValueFromStorage( null, 0, leafReaders.get( i - leafBlocks.size( ) ), indexSet );
			}
			System.out.println( "Load leaves take:" + ( System.currentTimeMillis( ) - start ) );
		}catch(BirtException be){
			throw DataException.wrap( be );
		}
	}
	
	/**
	 * Reads each selected row value, then replaces each value by its rank among the distinct
	 * values. mapper keeps row order while toBeSortedMapper is sorted; both arrays share the same
	 * objects, so ranks set through the sorted array show up in row order. Example, if the mapper
	 * orders by value: rows [b, a, b] sort to a, b, b, giving dictionary [a, b] and columnIndex
	 * [1, 0, 1]. The reader is closed before returning.
	 */
	private ColumnLoader loadNormalBlockValueFromStorage(String name,
			int type, IValueReader columnReader, IntSet indexSet)
			throws BirtException
	{
		// With a filter, only indexSet.size() rows are read, in the set's iteration order; slot i
		// of the result holds the i-th selected row, not storage row i.
		int rowCount = indexSet == null? columnReader.getCount( ): indexSet.size( );
		Object[] valueList = new Object[rowCount];
		if ( indexSet != null )
		{
			IntSet.IntIterator iter = indexSet.iterator( );
			for ( int i = 0; iter.hasNext( ); i++ )
			{
				valueList[i] = columnReader.get( iter.next( ) );
			}
		}
		else
		{
			for ( int i = 0; i < rowCount; i++ )
			{
				valueList[i] = columnReader.get( i );
			}
		}

		DictOldNewIndexMapper[] mapper = new DictOldNewIndexMapper[rowCount];
		DictOldNewIndexMapper[] toBeSortedMapper = new DictOldNewIndexMapper[rowCount];
		for (int a = 0; a < rowCount; ++a) {
			mapper[a] = new DictOldNewIndexMapper(valueList[a]);
			toBeSortedMapper[a] = mapper[a];
		}
		Arrays.sort(toBeSortedMapper);

		List dictList = new ArrayList();
		// An empty column skips this and ends with an empty dictionary and an empty index array.
		if (rowCount > 0) {
			int newIndex = 0;
			toBeSortedMapper[0].newIndex = newIndex;
			dictList.add(toBeSortedMapper[0].value);
			for (int a = 1; a < rowCount; ++a) {
				// A new dictionary slot starts only where a sorted value differs from its
				// predecessor, so equal values share one index.
				if (!toBeSortedMapper[a].hasSameValue(toBeSortedMapper[a - 1])) {
					dictList.add(toBeSortedMapper[a].value);
					++newIndex;
				}
				toBeSortedMapper[a].newIndex = newIndex;
			}
		}

		int[] columnIndex = new int[rowCount];
		for (int a = 0; a < mapper.length; ++a) {
			columnIndex[a] = mapper[a].newIndex;
		}

		columnReader.close();
		ColumnDictionary dictionary = new ColumnDictionary(dictList.toArray(),
				name, type);
		return new ColumnLoader(columnIndex, dictionary);
	}
	
	/**
	 * Expands an RLE block into one dictionary index per row: each run adds its value once for
	 * every row of its inclusive boundary span, so a run from row 4 to row 7 adds four copies.
	 */
	private ColumnLoader loadLeafValueDataFromStorage( IntSet indexSet, BlockWithDict bwd  )
		throws DataException, BirtException
	{
		IRLEColumnLoader rleLoader = indexSet != null? new RLEColumnLoaderWithFilter( bwd.br, bwd.dict, toOrderedIterator( indexSet ) )
								: new RLEColumnLoader( bwd.br, bwd.dict );
		ArrayFeeder values = new ArrayFeeder( );
		while ( rleLoader.next( ) )
		{
			values.add( rleLoader.getValue( ), rleLoader.getBoundaryEnd( )
					- rleLoader.getBoundaryStart( ) + 1 );
		}

		int[] valueArray = values.get( );
		return new ColumnLoader( valueArray, rleLoader.getDictionary( ) );
	}
	
	/**
	 * The filtered loader takes the set's iterator as BIRT's ordered int set iterator.
	 */
	private static IOrderedIntSetIterator toOrderedIterator( IntSet indexSet )
	{
		final IntSet.IntIterator iterator = indexSet.iterator( );
		return new IOrderedIntSetIterator( ) {

			public boolean hasNext( )
			{
				return iterator.hasNext( );
			}

			public int next( )
			{
				return iterator.next( );
			}
		};
	}
	
	/**
	 * Pairs an RLE block reader with the dictionary read for the same column, so both stay
	 * together until a loader is built.
	 */
	private class BlockWithDict implements Comparable<BlockWithDict>
	{
		private BlockReader br;
		private ColumnDictionary dict;
		public BlockWithDict(BlockReader br, ColumnDictionary dict)
		{
			this.br = br;
			this.dict = dict;
		}
		
		public int compareTo( BlockWithDict o )
		{
			// Ascending order by block entry count.
			return this.br.getBlockMeta( ).getEntriesCount( ) - o.br.getBlockMeta( ).getEntriesCount( );
		}
	}
	
	public IRLEColumnLoader[] getNodes( )
	{
		return this.nodes;
	}
	
	public IColumnLoader[] getLeaf( )
	{
		return this.leafs;
	}
}
