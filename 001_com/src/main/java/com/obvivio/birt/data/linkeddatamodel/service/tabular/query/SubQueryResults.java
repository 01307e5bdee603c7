/*
 * Results for a subquery: the ID, prepared query and metadata come from the parent results, while
 * the name and the result iterator are held locally. The iterator is supplied from outside through
 * setResultIterator, and both close and cancel close it.
 */
package com.obvivio.birt.data.linkeddatamodel.service.tabular.query;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IPreparedQuery;
import org.eclipse.birt.data.engine.api.IQueryResults;
import org.eclipse.birt.data.engine.api.IResultIterator;
import org.eclipse.birt.data.engine.api.IResultMetaData;

/**
 * Query results for a subquery. It delegates to the parent query results,
 * and only keeps its own name and result iterator.
 * 
 */
public class SubQueryResults implements IQueryResults
{

	private IQueryResults parent;
	private IResultIterator rs;
	private String name;

	public SubQueryResults( IQueryResults parent )
	{
		this.parent = parent;
	}

	@Override
	public String getID( )
	{
		return parent.getID( );
	}

	@Override
	public void close( ) throws BirtException
	{
		rs.close( );
	}

	@Override
	public void setName( String name )
	{
		this.name = name;

	}

	@Override
	public String getName( )
	{
		return this.name;
	}

	@Override
	public IPreparedQuery getPreparedQuery( )
	{
		return parent.getPreparedQuery( );
	}

	@Override
	public IResultMetaData getResultMetaData( ) throws BirtException
	{
		return parent.getResultMetaData( );
	}

	@Override
	public IResultIterator getResultIterator( ) throws BirtException
	{
		return this.rs;
	}

	@Override
	public void cancel( )
	{
		try
		{
			rs.close( );
		}
		catch ( BirtException ignore )
		{
			ignore.printStackTrace( );
		}
	}

	/**
	 * Until this is called, getResultIterator returns null.
	 */
	public void setResultIterator( IResultIterator rs )
	{
		this.rs = rs;
	}

}
