/*
 * Serves a data set of a data mart to linked data model queries as one int code per row and
 * column, with the dictionary that maps codes to values. A column loads on first use through the
 * cache server of the data mart storage, keyed by storage ID and column definition. A run-length
 * column is expanded to one code per row with ArrayFeeder. Every value lookup first forces its
 * column to load, so the codes and the dictionary of a position are set together. The object is
 * both the data set and its dictionary.
 */
package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IBaseColumnLoader;
import com.obvivio.birt.data.linkeddatamodel.api.IColumnDictionary;
import com.obvivio.birt.data.linkeddatamodel.api.IColumnLoader;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSetDataDictionary;
import com.obvivio.birt.data.linkeddatamodel.api.IRLEColumnLoader;
import com.obvivio.birt.data.linkeddatamodel.api.server.IColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IColumnLoaderCreator;
import com.obvivio.birt.data.linkeddatamodel.api.server.LinkedDataModelCacheServer;

import java.util.List;

/**
 * A data set of a data mart as a linked data model query reads it: column i is the i-th column
 * definition, loaded from the column store through the cache server of the data mart storage, as
 * one dictionary code per row.
 */
public class ColumnStoreDataSet implements IDataSet, IDataSetDataDictionary
{
	private String name;
	private String storageId;
	private List<IColumnDefinition> columns;
	private IColumnLoaderCreator creator;
	/**
	 * Per column position, null until getCodes loads that column; the matching entry of
	 * dictionaries is filled at the same moment.
	 */
	private int[][] codes;
	private IColumnDictionary[] dictionaries;

	public ColumnStoreDataSet( String name, String storageId, List<IColumnDefinition> columns,
			IColumnLoaderCreator creator )
	{
		this.name = name;
		this.storageId = storageId;
		this.columns = columns;
		this.creator = creator;
		this.codes = new int[columns.size( )][];
		this.dictionaries = new IColumnDictionary[columns.size( )];
	}

	public String getName( )
	{
		return this.name;
	}

	public IDataSetDataDictionary getDictionary( )
	{
		return this;
	}

	/**
	 * The code of each row of the column at the position; a run-length column is expanded.
	 */
	public int[] getCodes( int position ) throws LinkedDataModelException
	{
		// Loads only once per position; later calls return the cached array.
		if ( codes[position] == null )
		{
			IBaseColumnLoader loader = LinkedDataModelCacheServer.getInstance( )
					.getColumnLoader( storageId, columns.get( position ), creator );
			if ( loader instanceof IRLEColumnLoader )
			{
				IRLEColumnLoader runs = (IRLEColumnLoader) loader;
				ArrayFeeder feeder = new ArrayFeeder( );
				while ( runs.next( ) )
					feeder.add( runs.getValue( ), runs.getBoundaryEnd( ) - runs.getBoundaryStart( ) + 1 );
				codes[position] = feeder.get( );
			}
			else
				codes[position] = ( (IColumnLoader) loader ).getColumn( );
			dictionaries[position] = loader.getDictionary( );
		}
		return codes[position];
	}

	private IColumnDictionary dictionary( int position ) throws LinkedDataModelException
	{
		// Called for its side effect only, so that the dictionary of the position is loaded before
		// it is read.
		getCodes( position );
		return dictionaries[position];
	}

	public int getRowCount( ) throws LinkedDataModelException
	{
		// Column 0's length gives the row count, so the data set needs at least one column; this
		// loads column 0 if it is not loaded yet.
		return getCodes( 0 ).length;
	}

	public Object getColumnValue( int columnPosition, int ecode ) throws LinkedDataModelException
	{
		return dictionary( columnPosition ).getValue( ecode );
	}

	/**
	 * -1 when the value is not in the column.
	 */
	public int getColumnEcode( int columnPosition, Comparable columnValue ) throws LinkedDataModelException
	{
		int code = dictionary( columnPosition ).getIndex( columnValue );
		// The dictionary reports a missing value as Integer.MAX_VALUE, which is turned into -1
		// here.
		return code == Integer.MAX_VALUE ? -1 : code;
	}

	public int getColumnCount( )
	{
		return this.columns.size( );
	}

	public int getColumnType( int columnPosition )
	{
		return this.columns.get( columnPosition ).getDataType( );
	}

	public int getColumnValueCount( int columnPosition ) throws LinkedDataModelException
	{
		return dictionary( columnPosition ).getColumnSize( );
	}

	public int getColumnPosition( String columnName )
	{
		// Linear scan; the first column with the name wins.
		for ( int i = 0; i < columns.size( ); i++ )
		{
			if ( columns.get( i ).getName( ).equals( columnName ) )
				return i;
		}
		return -1;
	}

	public String getColumnName( int position )
	{
		return this.columns.get( position ).getName( );
	}

	public int[] getAdjacent( int columnPosition, Comparable columnValue ) throws LinkedDataModelException
	{
		return dictionary( columnPosition ).getAdjacent( columnValue );
	}

	public long getSize( ) throws LinkedDataModelException
	{
		long size = 0;
		for ( int i = 0; i < codes.length; i++ )
		{
			if ( codes[i] != null )
				size += codes[i].length * 4L + dictionaries[i].getSize( );
		}
		return size;
	}
}
