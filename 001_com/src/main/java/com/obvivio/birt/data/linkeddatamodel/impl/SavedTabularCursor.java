/*
 * Turns the rows of a tabular query into a stream and back. The static save walks a live cursor
 * and writes a row count, then each row and, right after it, the rows of each of its sub-queries.
 * The constructor reads the same layout, so it needs the same query definition, and the key set of
 * its sub-queries must iterate in the same order. The object is then a cursor over rows held in
 * memory.
 */
package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException.ErrorCode;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.ILinkedDataModelCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularQuery;
import com.obvivio.birt.data.linkeddatamodel.api.query.TabularQuery;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.util.IOUtil;

/**
 * The rows of a tabular query as saved in a report document and read back: per row its group
 * levels, the values of the query's columns, its aggregation values and the rows of each of its
 * sub-queries there.
 */
public class SavedTabularCursor implements ITabularCursor
{
	private TabularQuery query;
	/**
	 * Each row is start level, end level, the column values, then the aggregation values; 2
	 * columns and 1 aggregation give [start, end, c0, c1, a0].
	 */
	private List<Object[]> rows = new ArrayList<Object[]>( );
	/**
	 * Parallel to rows: the sub-query cursors of row r, keyed by query ID.
	 */
	private List<Map<String, SavedTabularCursor>> subqueries = new ArrayList<Map<String, SavedTabularCursor>>( );
	/**
	 * -1 means before the first row; a row is only readable after next has returned true.
	 */
	private int current = -1;

	/**
	 * Writes the rows of the cursor, from its current position to its end or its row limit.
	 */
	public static void save( DataOutputStream out, TabularQuery query, ITabularCursor cursor )
			throws LinkedDataModelException, IOException
	{
		List<Object[]> rows = new ArrayList<Object[]>( );
		List<Map<String, ILinkedDataModelCursor>> subqueries = new ArrayList<Map<String, ILinkedDataModelCursor>>( );
		// Rows are gathered before anything is written because the count must come first in the
		// stream.
		try
		{
			while ( cursor.next( ) )
			{
				Object[] row = new Object[2 + query.getColumns( ).size( ) + query.getAggregations( ).size( )];
				row[0] = cursor.getStartingGroupLevel( );
				row[1] = cursor.getEndingGroupLevel( );
				for ( int i = 0; i < query.getColumns( ).size( ); i++ )
					row[2 + i] = cursor.getValue( i );
				for ( int i = 0; i < query.getAggregations( ).size( ); i++ )
					row[2 + query.getColumns( ).size( ) + i] = cursor.getAggregationValue( query.getAggregations( )
							.get( i )
							.getName( ) );
				rows.add( row );
				Map<String, ILinkedDataModelCursor> subs = new HashMap<String, ILinkedDataModelCursor>( );
				for ( ITabularQuery sub : query.getSubqueries( ).keySet( ) )
					subs.put( ( (TabularQuery) sub ).getQueryId( ),
							cursor.getSubqueryCursor( ( (TabularQuery) sub ).getQueryId( ) ) );
				subqueries.add( subs );
			}
		}
		catch ( LinkedDataModelException e )
		{
			// Reaching the row limit ends the loop and keeps the rows read so far; any other error
			// is rethrown.
			if ( !ErrorCode.ExceedMaxNumberOfRows.equals( e.getExceptionErrorCode( ) ) )
				throw e;
		}
		IOUtil.writeInt( out, rows.size( ) );
		for ( int r = 0; r < rows.size( ); r++ )
		{
			for ( Object value : rows.get( r ) )
				IOUtil.writeObject( out, value );
			for ( ITabularQuery sub : query.getSubqueries( ).keySet( ) )
				save( out, (TabularQuery) sub, (ITabularCursor) subqueries.get( r )
						.get( ( (TabularQuery) sub ).getQueryId( ) ) );
		}
	}

	public SavedTabularCursor( DataInputStream in, TabularQuery query ) throws IOException
	{
		this.query = query;
		int count = IOUtil.readInt( in );
		for ( int r = 0; r < count; r++ )
		{
			Object[] row = new Object[2 + query.getColumns( ).size( ) + query.getAggregations( ).size( )];
			for ( int i = 0; i < row.length; i++ )
				row[i] = IOUtil.readObject( in );
			rows.add( row );
			Map<String, SavedTabularCursor> subs = new HashMap<String, SavedTabularCursor>( );
			for ( ITabularQuery sub : query.getSubqueries( ).keySet( ) )
				subs.put( ( (TabularQuery) sub ).getQueryId( ), new SavedTabularCursor( in, (TabularQuery) sub ) );
			subqueries.add( subs );
		}
	}

	public IColumnMeta[] getColumnMeta( )
	{
		return query.getColumns( ).toArray( new IColumnMeta[0] );
	}

	public Object getValue( int position )
	{
		return rows.get( current )[2 + position];
	}

	public Object getAggregationValue( String aggrName )
	{
		List<IAggregationDefinition> aggregations = query.getAggregations( );
		for ( int i = 0; i < aggregations.size( ); i++ )
		{
			if ( aggregations.get( i ).getName( ).equals( aggrName ) )
				return rows.get( current )[2 + query.getColumns( ).size( ) + i];
		}
		return null;
	}

	public boolean next( )
	{
		// At the end, current stays on the last row.
		if ( current + 1 >= rows.size( ) )
			return false;
		current++;
		return true;
	}

	public void reset( )
	{
		current = -1;
	}

	/**
	 * Nothing to release, as all rows are held in memory.
	 */
	public void close( )
	{
	}

	public int getStartingGroupLevel( )
	{
		return (Integer) rows.get( current )[0];
	}

	public int getEndingGroupLevel( )
	{
		return (Integer) rows.get( current )[1];
	}

	public ILinkedDataModelCursor getSubqueryCursor( String name ) throws LinkedDataModelException
	{
		SavedTabularCursor sub = subqueries.get( current ).get( name );
		// A name that is not a sub-query of the current row throws IncorrectStatus.
		if ( sub == null )
			throw new LinkedDataModelException( ErrorCode.IncorrectStatus, new Object[]{ name } );
		// Reset so each call starts the sub-query from its first row.
		sub.reset( );
		return sub;
	}
}
