/*
 * Provides a scrollable cursor over rows that a subclass supplies one at a time through
 * populateNextValue, keeping every row read so far in a BufferedStructureArray so earlier rows can
 * be revisited without reading the source again. The cursor is a 0-based position in that cache,
 * and currentColumnValues holds the row at it for getValue. Moves inside the cache go through
 * cacheMoveTo. Moves past the cached end call next, which pulls from the source and grows the
 * cache. isLast reads one row ahead into the cache but keeps the current row, and close releases
 * the buffer.
 */
package com.obvivio.birt.data.impl.service.navigate.cube;

import com.obvivio.birt.data.api.service.navigate.ITableMetadata;
import com.obvivio.birt.data.api.service.navigate.ITableNavigator;

import java.io.IOException;

import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.olap.data.util.BufferedStructureArray;

/**
 * Implements ITableNavigator and buffers the rows it has read,
 * so that they can be visited again.
 *
 */

public abstract class TableNavigator implements ITableNavigator
{
	/**
	 * Rows read so far, in source order; a row's position here is the cursor index used by every
	 * move.
	 */
	private BufferedStructureArray cachedTable = null;
	
	/**
	 * 0-based cursor position: -1 before the first row, cachedTable.size() once the source is
	 * exhausted.
	 */
	private int index;
	
	/**
	 * Row at the cursor, read by getValue; each populateNextValue call replaces it, leaving null
	 * when the source has no more rows.
	 */
	protected Object[] currentColumnValues;
	
	protected ITableMetadata tableMetadata;
	
	/**
	 * @param tableMetadata
	 * @param bufferSize
	 * @throws DataException 
	 */
	protected TableNavigator( ITableMetadata tableMetadata, int bufferSize ) throws DataException
	{
		this( bufferSize );
		this.tableMetadata = tableMetadata;
		// Sized from the metadata column count; the bufferSize-only constructor leaves
		// tableMetadata and currentColumnValues for the subclass to set.
		currentColumnValues = new Object[tableMetadata.getColumnCount()];
	}
	
	/**
	 * @param bufferSize
	 */
	protected TableNavigator( int bufferSize )
	{
		cachedTable = new BufferedStructureArray( SimpleRow.getCreator(), bufferSize );
		index = -1;
	}
	
	public void afterLast( ) throws DataException
	{
		// With an empty source last() is false, and the cursor stays where it is.
		if( last( ) )
			index = cachedTable.size( );
		
	}

	public void beforeFirst( ) throws DataException
	{
		index = -1;
	}

	public void close( ) throws DataException
	{
		try
		{
			cachedTable.close( );
		}
		catch ( IOException e )
		{
			throw new DataException( "data.engine.ReadTempError", e );
		}
		// With the buffer cleared, close must be the last call on this navigator.
		cachedTable = null;
	}

	public boolean first( ) throws DataException
	{
		index = -1;
		// Starting from -1 lets next reuse cached row 0 when it exists instead of reading the
		// source.
		return next( );
	}
	
	public long getIndex( ) throws DataException
	{
		// Reports a 1-based position: 0 before the first row, 1 on the first row.
		return (long)index + 1;
	}
	
	public ITableMetadata getMeta( ) throws DataException
	{
		return tableMetadata;
	}

	public Object getValue( String columnName ) throws DataException
	{
		return getValue( getClumnIndex(columnName) );
	}
	
	public Object getValue( int columnIndex ) throws DataException
	{
		// An unknown column name arrives here as -1 from getClumnIndex and yields null, as does
		// any read before the first row.
		if( index < 0 || columnIndex <0 )
			return null;
		return currentColumnValues[columnIndex];
	}
	
	public int getClumnIndex( String name ) throws DataException
	{
		for( int i=0; i<tableMetadata.getColumnCount( ); i++ )
		{
			if( tableMetadata.getColumnName( i ).equals( name ) )
				return i;
		}
		return -1;
	}

	public boolean isAfterLast( ) throws DataException
	{
		return cachedTable.size( ) > 0
				&& index >= cachedTable.size( );
	}

	public boolean isBeforeFirst( ) throws DataException
	{
		return index <0;
	}

	public boolean isFirst( ) throws DataException
	{
		return index ==0;
	}

	public boolean isLast( ) throws DataException
	{
		// Only at the last cached row or beyond does the answer need a look-ahead read from the
		// source.
		if( index < cachedTable.size( )-1 )
			return false;
		// the look-ahead row only goes into the cache; the current row stays
		Object[] current = currentColumnValues;
		boolean nextResult = nativeNext( );
		if( nextResult )
		{
			try
			{
				cachedTable.add( new SimpleRow( currentColumnValues ) );
			}
			catch ( IOException e )
			{
				throw new DataException( "data.engine.WriteTempError", e );
			}
		}
		currentColumnValues = current;
		// True only when the source is exhausted and at least one row was read; e.g. 3 cached
		// rows, index 2 and no further source row give true.
		return !nextResult && cachedTable.size( )>0;
	}
	
	private boolean nativeNext( ) throws DataException
	{
		currentColumnValues = populateNextValue( );
		return currentColumnValues != null;
	}

	public boolean last( ) throws DataException
	{
		try
		{
			if( cachedTable.size( )>0 )
			{
				// Starting at the last cached row, next drains the source into the cache; the loop
				// ends one past the end, so the cursor is put back on the final row.
				index = cachedTable.size( )-1;
				while( next( ) ){};
				cacheMoveTo( cachedTable.size( )-1 );
				return true;
			}
			// Empty cache and no first row means there is no last row.
			if( !next( ) )
				return false;
			while( next( ) ){};
			cacheMoveTo( cachedTable.size( )-1 );
			return true;
		}
		catch ( IOException e )
		{
			throw new DataException( "data.engine.ReadTempError", e );
		}
	}

	public boolean moveTo( int index ) throws DataException
	{
		if( index < 0 )
			return false;
		if( index < cachedTable.size( ) )
		{
			try
			{
				cacheMoveTo( index );
			}
			catch ( IOException e )
			{
				throw new DataException( "data.engine.ReadTempError", e );
			}
			return true;
		}
		
		// Targets beyond the cache are reached by reading forward from the last cached row; e.g. 3
		// cached rows and moveTo(5) set index 2 and call next 3 times.
		this.index = cachedTable.size( )-1;
		int rows = index - this.index;
		for( int i=0; i< rows; i++ )
		{
			if( !next( ) )
				return false;
		}
		return true;
	}

	public boolean next( ) throws DataException
	{
		if( index < cachedTable.size( )-1 )
		{
			try
			{
				cacheMoveTo( index+1 );
			}
			catch ( IOException e )
			{
				throw new DataException( "data.engine.ReadTempError", e );
			}
			return true;
		}
		
		boolean nextResult = nativeNext( );
		if( nextResult )
		{
			try
			{
				cachedTable.add( new SimpleRow( currentColumnValues ) );
			}
			catch ( IOException e )
			{
				throw new DataException( "data.engine.WriteTempError", e );
			}
		}
		// The index is incremented even when the source is exhausted, which leaves the cursor past
		// the end at cachedTable.size(); further calls keep it there.
		if( index < cachedTable.size( ) )
			index++;
		return nextResult;

	}
	
	protected abstract Object[] populateNextValue( ) throws DataException;

	private void cacheMoveTo( int index ) throws IOException
	{
		this.index = index;
		if( index >= 0 )
			currentColumnValues = ((SimpleRow) cachedTable.get( index ))
					.getFieldValues( );
	}
	
	public boolean previous( ) throws DataException
	{
		// At row 0 or before it there is nothing to step back to, and the cursor is left
		// unchanged.
		if( index > 0 )
		{
			try
			{
				cacheMoveTo( index-1 );
			}
			catch ( IOException e )
			{
				throw new DataException( "data.engine.ReadTempError", e );
			}
			return true;
		}
		
		return false;
	}

	public boolean relative( int rows ) throws DataException
	{
		// Counts from the current 0-based index, so relative(1) from before the first row is
		// moveTo(0).
		return moveTo( index+rows );
	}
}
