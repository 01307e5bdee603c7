/*
 * Holds one sorted array of distinct values per column, appended in field order by the data
 * feeder, and answers column metadata from the result class. Value and code lookups first remap
 * the position through the distinct-count order set by setOrderByDistinctValueCount, while value
 * counts, types and names use the position directly. Positions here are zero-based and are shifted
 * by one for the one-based result class.
 */
package com.obvivio.birt.data.linkeddatamodel.service;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSetDataDictionary;
import com.obvivio.birt.data.storage.column.util.BinarySearchUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.odi.IResultClass;

public class DataSetDataDictionary implements IDataSetDataDictionary
{
	private List<Object[]> dictionary;
	private int fieldCount;
	private IResultClass resultClass;
	private int[] distinctOrder;
	public DataSetDataDictionary(IResultClass resultClass)
	{
		dictionary = new ArrayList<Object[]>(fieldCount);
		this.fieldCount = resultClass.getFieldCount( );
		this.resultClass = resultClass;
	}
	
	public Object getColumnValue( int columnPosition, int ecode )
	{
		// Unlike the other lookups but as in getColumnEcode, columnPosition here is a position in
		// the feeder's rows, remapped through the distinct-count order, so
		// setOrderByDistinctValueCount must be called first.
		return dictionary.get( distinctOrder[columnPosition]  )[ecode];
	}

	public int getColumnEcode( int columnPosition, Comparable columnValue )
	{
		Object[] columnDict =  dictionary.get( distinctOrder[columnPosition] );
		// The search spans the whole sorted dictionary and any negative result becomes -1; for a
		// dictionary [10, 20, 30], looking up 20 returns 1 and looking up 25 returns -1.
		int index = BinarySearchUtil.binarySearch( columnDict, 0, columnDict.length-1, columnValue );
		return index<0 ? -1:index;
	}

	public int getColumnCount( )
	{
		return this.fieldCount;
	}

	public void setOrderByDistinctValueCount( int[] order )
	{
		this.distinctOrder = order;
	}

	public void addColumnDictionary( Object[] dict )
	{
		this.dictionary.add( dict );
	}

	public int getColumnType( int columnPosition )
			throws LinkedDataModelException
	{
		try
		{
			// Result class fields are numbered from 1, hence the +1.
			return DataTypeUtil.toApiDataType( resultClass.getFieldValueClass( columnPosition + 1 ) );
		}
		catch ( DataException e )
		{
			throw new LinkedDataModelException(e);
		}
	}

	public int getColumnValueCount( int columnPosition )
			throws LinkedDataModelException
	{
		// Unlike the value and code lookups, this reads the dictionary in the order columns were
		// added, with no remapping.
		return this.dictionary.get( columnPosition ).length;
	}

	public int getColumnPosition( String columnName )
			throws LinkedDataModelException
	{
		// The scan returns a zero-based position, and a DataException on any field ends it with -1
		// rather than trying later fields.
		for ( int i = 1; i <= this.resultClass.getFieldCount( ); i++ )
		{
			try
			{
				if ( this.resultClass.getFieldName( i ).equals( columnName ) )
					return i - 1;
			}
			catch ( DataException e )
			{
				return -1;
			}
		}
		return -1;
	}

	public String getColumnName( int position )
			throws LinkedDataModelException
	{
		try
		{
			return this.resultClass.getFieldName( position + 1 );
		}
		catch ( DataException e )
		{
			// Lookup failures are reported as a null name rather than an exception.
			return null;
		}
	}

	public int[] getAdjacent( int columnPosition, Comparable columnValue )
			throws LinkedDataModelException
	{
		// Neither adjacency lookups nor size are available for data-set dictionaries.
		throw new UnsupportedOperationException( );
	}

	public long getSize( ) throws LinkedDataModelException
	{
		throw new UnsupportedOperationException( );
	}

}
