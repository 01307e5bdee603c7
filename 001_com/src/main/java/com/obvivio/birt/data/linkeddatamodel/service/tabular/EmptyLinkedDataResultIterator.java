/*
 * Represents a query result with no rows, keeping only the result metadata it was built with.
 * next() returns false and isEmpty() returns true. getValue and every typed getter return null,
 * and the position and group-level queries return 0. close, skipToEnd and moveTo do nothing.
 * Callers can still read column names and types through getResultMetaData, although no row is ever
 * produced.
 */
package com.obvivio.birt.data.linkeddatamodel.service.tabular;

import java.math.BigDecimal;
import java.sql.Blob;
import java.util.Date;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.data.engine.api.IQueryResults;
import org.eclipse.birt.data.engine.api.IResultIterator;
import org.eclipse.birt.data.engine.api.IResultMetaData;
import org.mozilla.javascript.Scriptable;

public class EmptyLinkedDataResultIterator implements IResultIterator
{

	/**
	 * The only state; getResultMetaData returns it as it was passed in.
	 */
	private IResultMetaData resultMetaData;

	public EmptyLinkedDataResultIterator( IResultMetaData resultMetaData )
	{
		this.resultMetaData = resultMetaData;
	}

	@Override
	public IResultMetaData getResultMetaData( ) throws BirtException
	{
		return this.resultMetaData;
	}

	@Override
	public int getRowIndex( ) throws BirtException
	{
		return 0;
	}

	@Override
	public Object getValue( String exprName ) throws BirtException
	{
		return null;
	}

	@Override
	public void close( ) throws BirtException
	{
	}

	@Override
	public boolean isEmpty( ) throws BirtException
	{
		return true;
	}

	@Override
	public boolean next( ) throws BirtException
	{
		// Always false, so a usual while (next()) loop never reaches the value getters.
		return false;
	}

	@Override
	public IQueryResults getQueryResults( )
	{
		// Null here and from getScope, so code that follows these links from a result iterator
		// must handle null.
		return null;
	}

	@Override
	public Scriptable getScope( )
	{
		return null;
	}

	@Override
	public int getRowId( ) throws BirtException
	{
		return 0;
	}

	@Override
	public Boolean getBoolean( String columnName ) throws BirtException
	{
		return null;
	}

	@Override
	public Integer getInteger( String columnName ) throws BirtException
	{
		return null;
	}

	@Override
	public Double getDouble( String columnName ) throws BirtException
	{
		return null;
	}

	@Override
	public String getString( String columnName ) throws BirtException
	{
		return null;
	}

	@Override
	public BigDecimal getBigDecimal( String columnName ) throws BirtException
	{
		return null;
	}

	@Override
	public Date getDate( String columnName ) throws BirtException
	{
		return null;
	}

	@Override
	public Blob getBlob( String columnName ) throws BirtException
	{
		return null;
	}

	@Override
	public byte[] getBytes( String columnName ) throws BirtException
	{
		return null;
	}

	@Override
	public void skipToEnd( int groupLevel ) throws BirtException
	{
	}

	@Override
	public int getStartingGroupLevel( ) throws BirtException
	{
		return 0;
	}

	@Override
	public int getEndingGroupLevel( ) throws BirtException
	{
		return 0;
	}

	@Override
	public IResultIterator getSecondaryIterator( String columnName, Scriptable scope ) throws BirtException
	{
		// Both secondary-iterator lookups return null rather than an empty iterator.
		return null;
	}

	@Override
	public IResultIterator getSecondaryIterator( ScriptContext cx, String columnName ) throws BirtException
	{
		return null;
	}

	@Override
	public boolean findGroup( Object[] groupKeyValues ) throws BirtException
	{
		return false;
	}

	@Override
	public boolean isFirst( ) throws BirtException
	{
		// isFirst and isBeforeFirst both report false, so position checks never treat this
		// iterator as being on a row or before one.
		return false;
	}

	@Override
	public boolean isBeforeFirst( ) throws BirtException
	{
		return false;
	}

	@Override
	public void moveTo( int rowIndex ) throws BirtException
	{
	}
}
