/*
 * Adapts a linked-data-model edge cursor to the OLAP EdgeCursor interface. The constructor wraps
 * each dimension cursor of the edge cursor through CursorFactory and keeps the wrappers in order
 * in a list. Every navigation and position call forwards to the wrapped edge cursor. Each such
 * call rethrows a LinkedDataModelException as an OLAPException keyed "data.engine.BirtException",
 * with the original as its cause. The cube cursor given to the constructor becomes the ordinate
 * owner, while the page owner is only what a caller later sets.
 */
package com.obvivio.birt.data.linkeddatamodel.service.cube.cursor;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IDimensionCursor;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IEdgeCursor;
import com.obvivio.birt.data.linkeddatamodel.service.LinkedDataValueFetcher;

import java.util.ArrayList;
import java.util.List;

import javax.olap.OLAPException;
import javax.olap.cursor.CubeCursor;
import javax.olap.cursor.DimensionCursor;
import javax.olap.cursor.EdgeCursor;

import org.eclipse.birt.data.engine.core.DataException;

/**
 * EdgeCursor implementation that delegates navigation to an IEdgeCursor and
 * wraps its dimension cursors.
 */
public class MDEdgeCursorImpl extends AbstractMDCursor implements EdgeCursor
{

	/**
	 * Null until setPageOwner is called, since the constructor never assigns it.
	 */
	private CubeCursor pageOwner;

	/**
	 * Starts as the constructor's cube cursor argument, and setOrdinateOwner can replace it.
	 */
	private CubeCursor ordinateOwner;

	/**
	 * Holds one wrapper per dimension cursor of the edge cursor, in the order getDimensionCursors
	 * returned them.
	 */
	private List<DimensionCursor> dimensionCursorList;
	

	/**
	 * Source of all navigation and of the dimension cursors wrapped in the constructor.
	 */
	private IEdgeCursor edgeCursor;
	
	

	public IEdgeCursor getEdgeCursor( )
	{
		return edgeCursor;
	}
	
	/**
	 * A failure while listing or wrapping dimension cursors leaves the constructor as a
	 * DataException, so no partly built cursor reaches the caller.
	 */
	public MDEdgeCursorImpl( CubeCursor cursor, IEdgeCursor edgeCursor, LinkedDataValueFetcher valueFetcher ) throws DataException
	{
		this.ordinateOwner = cursor;
		this.edgeCursor = edgeCursor;
		
		try
		{
			this.dimensionCursorList = new ArrayList<DimensionCursor>( );
			
			List<IDimensionCursor> dimensionCursors = edgeCursor.getDimensionCursors( );
			
			for (int i=0;i<dimensionCursors.size();i++)
			{
				// Passes this edge cursor, not the cube cursor, into the factory, along with the
				// value fetcher shared by all dimensions.
				this.dimensionCursorList.add( CursorFactory.createDimensionCursor( this, dimensionCursors.get(i),valueFetcher ) );
			}
		}
		catch (LinkedDataModelException e)
		{
			throw DataException.wrap( e );
		}
	}

	/**
	 * Returns the list built in the constructor itself, not a copy, so a caller's changes to it
	 * show in later calls.
	 */
	public List getDimensionCursor( ) throws OLAPException
	{
		return this.dimensionCursorList;
	}

	public CubeCursor getPageOwner( ) throws OLAPException
	{
		return this.pageOwner;
	}

	public void setPageOwner( CubeCursor value ) throws OLAPException
	{
		this.pageOwner = value;
	}

	public CubeCursor getOrdinateOwner( ) throws OLAPException
	{
		return this.ordinateOwner;
	}

	public void setOrdinateOwner( CubeCursor value ) throws OLAPException
	{
		this.ordinateOwner = value;
	}

	/**
	 * Returns whatever the wrapped cursor reports, and the checked model exception becomes an
	 * OLAPException with the cause attached, as in every navigation method below.
	 */
	@Override
	public boolean next( ) throws OLAPException
	{
		try
		{
			return edgeCursor.next( );
		}
		catch (LinkedDataModelException e)
		{
			throw new OLAPException( "data.engine.BirtException",e );
		}
	}

	@Override
	public void beforeFirst( ) throws OLAPException
	{
		try
		{
			edgeCursor.beforeFirst( );
		}
		catch (LinkedDataModelException e)
		{
			throw new OLAPException( "data.engine.BirtException",e );
		}
	}

	@Override
	public void afterLast( ) throws OLAPException
	{
		try
		{
			edgeCursor.afterLast( );
		}
		catch (LinkedDataModelException e)
		{
			throw new OLAPException( "data.engine.BirtException",e );
		}
	}

	@Override
	public boolean first( ) throws OLAPException
	{
		try
		{
			return edgeCursor.first( );
		}
		catch (LinkedDataModelException e)
		{
			throw new OLAPException( "data.engine.BirtException",e );
		}
	}

	@Override
	public boolean isAfterLast( ) throws OLAPException
	{
		try
		{
			return edgeCursor.isAfterLast( );
		}
		catch (LinkedDataModelException e)
		{
			throw new OLAPException( "data.engine.BirtException",e );
		}
	}

	@Override
	public boolean isBeforeFirst( ) throws OLAPException
	{
		try
		{
			return edgeCursor.isBeforeFirst( );
		}
		catch (LinkedDataModelException e)
		{
			throw new OLAPException( "data.engine.BirtException",e );
		}
	}

	@Override
	public boolean isFirst( ) throws OLAPException
	{
		try
		{
			return edgeCursor.isFirst( );
		}
		catch (LinkedDataModelException e)
		{
			throw new OLAPException( "data.engine.BirtException",e );
		}
	}

	@Override
	public boolean isLast( ) throws OLAPException
	{
		try
		{
			return edgeCursor.isLast( );
		}
		catch (LinkedDataModelException e)
		{
			throw new OLAPException( "data.engine.BirtException",e );
		}
	}

	@Override
	public boolean last( ) throws OLAPException
	{
		try
		{
			return edgeCursor.last( );
		}
		catch (LinkedDataModelException e)
		{
			throw new OLAPException( "data.engine.BirtException",e );
		}
	}

	@Override
	public boolean previous( ) throws OLAPException
	{
		try
		{
			return edgeCursor.previous( );
		}
		catch (LinkedDataModelException e)
		{
			throw new OLAPException( "data.engine.BirtException",e );
		}
	}

	/**
	 * The offset is passed on unchanged, so the wrapped cursor decides how negative or
	 * out-of-range offsets behave.
	 */
	@Override
	public boolean relative( int rows ) throws OLAPException
	{
		try
		{
			return edgeCursor.relative( rows );
		}
		catch (LinkedDataModelException e)
		{
			throw new OLAPException( "data.engine.BirtException",e );
		}
	}

	/**
	 * The wrapped cursor takes an int, so the long position is cast before it is passed on.
	 */
	@Override
	public void setPosition( long rows ) throws OLAPException
	{
		try
		{
			edgeCursor.setPosition( (int) rows );
		}
		catch (LinkedDataModelException e)
		{
			throw new OLAPException( "data.engine.BirtException",e );
		}
	}

	@Override
	public long getPosition( ) throws OLAPException
	{
		try
		{
			return edgeCursor.getPosition( );
		}
		catch (LinkedDataModelException e)
		{
			throw new OLAPException( "data.engine.BirtException",e );
		}
	}
	
}
