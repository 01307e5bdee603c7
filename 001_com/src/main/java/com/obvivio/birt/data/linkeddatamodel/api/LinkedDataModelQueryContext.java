package com.obvivio.birt.data.linkeddatamodel.api;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.TabularQuery;
import com.obvivio.birt.data.linkeddatamodel.impl.SavedTabularCursor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.eclipse.birt.core.archive.IDocArchiveReader;
import org.eclipse.birt.core.archive.IDocArchiveWriter;

/**
 * What a query over a linked data model runs with: the report document its results are saved to
 * or read from, the fetch limits of the column (x) and row (y) edges, and a stop flag the running
 * cursors poll.
 */
public class LinkedDataModelQueryContext
{
	private IDocArchiveReader reader;
	private IDocArchiveWriter writer;
	private int maxXColumns = -1;
	private int maxYColumns = -1;
	/**
	 * Volatile, so a stop set from another thread is seen by the cursors that poll it.
	 */
	private volatile boolean stopped;

	/**
	 * Results are neither saved nor read.
	 */
	public LinkedDataModelQueryContext( )
	{
	}

	/**
	 * Results are read from the document.
	 */
	public LinkedDataModelQueryContext( IDocArchiveReader reader )
	{
		// With a reader only, saveResult does nothing.
		this.reader = reader;
	}

	/**
	 * Results are saved to the document.
	 */
	public LinkedDataModelQueryContext( IDocArchiveWriter writer )
	{
		// With a writer only, loadResult always gives null.
		this.writer = writer;
	}

	public IDocArchiveReader getReader( )
	{
		return this.reader;
	}

	public IDocArchiveWriter getWriter( )
	{
		return this.writer;
	}

	public void setMaxXColumns( int maxXColumns )
	{
		this.maxXColumns = maxXColumns;
	}

	/**
	 * -1 when there is no limit.
	 */
	public int getMaxXColumns( )
	{
		return this.maxXColumns;
	}

	public void setMaxYColumns( int maxYColumns )
	{
		this.maxYColumns = maxYColumns;
	}

	public int getMaxYColumns( )
	{
		return this.maxYColumns;
	}

	public void stopQueryExecution( ) throws LinkedDataModelException
	{
		this.stopped = true;
	}

	public boolean isStopped( )
	{
		return this.stopped;
	}

	private static String getResultStream( String queryId )
	{
		// For example, query id "q1" gives "/q1/LinkedDataTabularResult". Queries that share an id
		// share the stream.
		return "/" + queryId + "/LinkedDataTabularResult";
	}

	/**
	 * Saves the rows of the cursor under the query's id when results are saved to the document;
	 * the cursor is then reset.
	 */
	public void saveResult( TabularQuery query, ITabularCursor cursor ) throws LinkedDataModelException
	{
		if ( this.writer == null )
			return;
		try
		{
			DataOutputStream out = new DataOutputStream( this.writer.createOutputStream( getResultStream( query.getQueryId( ) ) ) );
			SavedTabularCursor.save( out, query, cursor );
			out.close( );
			// Reset so that the caller of saveResult reads the cursor's rows from the first one.
			cursor.reset( );
		}
		catch ( IOException e )
		{
			throw new LinkedDataModelException( e );
		}
	}

	/**
	 * The rows saved under the query's id when results are read from the document and the
	 * document has them; null otherwise.
	 */
	public ITabularCursor loadResult( TabularQuery query ) throws LinkedDataModelException
	{
		// Checking that the stream exists first lets a document without this query's rows fall
		// back to computing them, instead of failing.
		if ( this.reader == null || !this.reader.exists( getResultStream( query.getQueryId( ) ) ) )
			return null;
		try
		{
			DataInputStream in = new DataInputStream( this.reader.getInputStream( getResultStream( query.getQueryId( ) ) ) );
			ITabularCursor cursor = new SavedTabularCursor( in, query );
			// The stream is closed right after the cursor is built, so the cursor must take
			// everything it needs during construction.
			in.close( );
			return cursor;
		}
		catch ( IOException e )
		{
			throw new LinkedDataModelException( e );
		}
	}
}
