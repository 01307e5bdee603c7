package com.obvivio.birt.data.linkeddatamodel.api;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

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
		this.reader = reader;
	}

	/**
	 * Results are saved to the document.
	 */
	public LinkedDataModelQueryContext( IDocArchiveWriter writer )
	{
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
}
