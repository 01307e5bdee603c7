/*
 * Adapts an IDimensionCursor to the javax.olap DimensionCursor interface under a given edge
 * cursor. Navigation, position, extent, edge range and close are forwarded to the wrapped
 * dimension cursor. Each LinkedDataModelException it throws is rethrown as an OLAPException that
 * keeps it as the cause. Values come instead from the LinkedDataValueFetcher shared with the cube
 * and edge cursors, looked up by column name. The edge range can only be read, and the name comes
 * from the dimension column rather than the inherited name field.
 */
package com.obvivio.birt.data.linkeddatamodel.service.cube.cursor;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IDimensionCursor;
import com.obvivio.birt.data.linkeddatamodel.service.LinkedDataValueFetcher;

import javax.olap.OLAPException;
import javax.olap.cursor.DimensionCursor;
import javax.olap.cursor.EdgeCursor;

import org.eclipse.birt.data.engine.core.DataException;

/**
 * MDDimensionCursorImpl
 * 
 */
public class MDDimensionCursorImpl extends AbstractMDCursor implements DimensionCursor
{

	/**
	 * The owning edge cursor, which setEdgeCursor can replace; this class only returns it and
	 * never calls it.
	 */
	private EdgeCursor edgeCursor;
	private IDimensionCursor dimensionCursor;
	private LinkedDataValueFetcher valueFetcher;

	/**
	 * @param owner
	 * @param dimensionCursor
	 * @param valueFetcher
	 */
	public MDDimensionCursorImpl(EdgeCursor owner, IDimensionCursor dimensionCursor, LinkedDataValueFetcher valueFetcher)
	{
		this.edgeCursor = owner;
		this.dimensionCursor = dimensionCursor;
		this.valueFetcher = valueFetcher;
	}

	
	public EdgeCursor getEdgeCursor( ) throws OLAPException
	{
		return edgeCursor;
	}

	
	/**
	 * Start and end come straight from the dimension cursor; setEdgeStart and setEdgeEnd refuse
	 * changes, so the range can only be read.
	 */
	public long getEdgeEnd( ) throws OLAPException
	{
		try
		{
			return dimensionCursor.getEdgeEnd( );
		}
		catch ( LinkedDataModelException e )
		{
			throw new OLAPException( "data.engine.BirtException", e);
		}
	}

	
	public long getEdgeStart( ) throws OLAPException
	{			

		try
		{
			return  dimensionCursor
					.getEdgeStart( );
		}
		catch ( LinkedDataModelException e )
		{
			throw new OLAPException( "data.engine.BirtException", e);
		}
	}

	
	public void setEdgeCursor( EdgeCursor value )
			throws OLAPException
	{
		this.edgeCursor = value;
	}

	
	/**
	 * Throws UnsupportedOperationException, an unchecked exception outside the declared
	 * OLAPException, so callers that catch only OLAPException will not catch it.
	 */
	public void setEdgeEnd( long end )
			throws OLAPException
	{		
		throw new UnsupportedOperationException();
	}

	public void setEdgeStart( long start )
			throws OLAPException
	{ 
		throw new UnsupportedOperationException();		
	}
	

	/**
	 * Reads through the shared value fetcher rather than the dimension cursor; unlike the cube
	 * cursor it has no null guard, and it keeps the DataException as the cause.
	 */
	@Override
	public Object getObject( String columnName )
			throws OLAPException
	{
		
		try
		{
			return valueFetcher.getValue( columnName );
		}
		catch ( DataException e )
		{
			throw new OLAPException( e.getLocalizedMessage( ), e );
		}

	}

	/**
	 * Resolves the name from the dimension column on every call; if that lookup throws, it returns
	 * null instead of an error, and it never returns a name set through setName.
	 */
	@Override
	public String getName( )
	{
		String name = null;
		try 
		{
			name = dimensionCursor.getDimColumn( ).getName( );
		} catch ( LinkedDataModelException e ) 
		{
			// no name when the dimension column can't be resolved
		}
		return name;
	}

	
	/**
	 * Returns the position as the dimension cursor reports it, and converts a failure the same way
	 * as the other forwarded calls.
	 */
	@Override
	public long getPosition( ) throws OLAPException
	{
		try 
		{
			return dimensionCursor.getPosition( );
		} catch ( LinkedDataModelException e ) 
		{
			throw new OLAPException( "data.engine.BirtException", e );
		}
	}

	/**
	 * Forwarding leaves all cursor state in the dimension cursor, so this wrapper keeps no
	 * position of its own.
	 */
	@Override
	public boolean next( ) throws OLAPException
	{
		try
		{
			return dimensionCursor.next( );
		}
		catch ( LinkedDataModelException e )
		{
			throw new OLAPException( "data.engine.BirtException", e);
		}
	}

	
	@Override
	public void beforeFirst( ) throws OLAPException
	{
		try
		{
			dimensionCursor.beforeFirst( );
		}
		catch ( LinkedDataModelException e )
		{
			throw new OLAPException( "data.engine.BirtException", e);
		}
	}
	
	
	@Override
	public void afterLast( ) throws OLAPException
	{
		try 
		{
			dimensionCursor.afterLast( );
		} catch ( LinkedDataModelException e )
		{
			throw new OLAPException( "data.engine.BirtException", e);
		}
		
	}



	@Override
	public boolean first( ) throws OLAPException
	{
		try {
			return dimensionCursor.first( );
		} catch ( LinkedDataModelException e ) {
			throw new OLAPException( "data.engine.BirtException", e);
		}
	}

	

	@Override
	public boolean isAfterLast( ) throws OLAPException
	{
		try
		{
			return dimensionCursor.isAfterLast( );
		}
		catch ( LinkedDataModelException e )
		{
			throw new OLAPException( "data.engine.BirtException", e);
		}
	}



	@Override
	public boolean isBeforeFirst( ) throws OLAPException
	{
		try
		{
			return dimensionCursor.isBeforeFirst( );
		}
		catch ( LinkedDataModelException e )
		{
			throw new OLAPException( "data.engine.BirtException", e);
		}
	}

	
	

	@Override
	public boolean isFirst( ) throws OLAPException
	{
		try
		{
			return dimensionCursor.isFirst( );
		}
		catch ( LinkedDataModelException e )
		{
			throw new OLAPException( "data.engine.BirtException", e);
		}
	}



	@Override
	public boolean isLast( ) throws OLAPException
	{
		try
		{
			return dimensionCursor.isLast( );
		}
		catch ( LinkedDataModelException e )
		{
			throw new OLAPException( "data.engine.BirtException", e);
		}
	}



	@Override
	public boolean last( ) throws OLAPException
	{
		try
		{
			return dimensionCursor.last( );
		}
		catch ( LinkedDataModelException e )
		{
			throw new OLAPException( "data.engine.BirtException", e);
		}
	}



	@Override
	public boolean previous( ) throws OLAPException
	{

		try
		{
			return dimensionCursor.previous( );
		}
		catch ( LinkedDataModelException e )
		{
			throw new OLAPException( "data.engine.BirtException", e);
		}
	}



	@Override
	public boolean relative( int rows ) throws OLAPException
	{
		try
		{
			return dimensionCursor.relative( rows );

		}
		catch ( LinkedDataModelException e )
		{
			throw new OLAPException( "data.engine.BirtException", e);
		}
	}



	/**
	 * The long row is narrowed to int before forwarding, so only rows within int range reach the
	 * dimension cursor unchanged; larger values wrap.
	 */
	@Override
	public void setPosition( long row ) throws OLAPException
	{
		try 
		{
			dimensionCursor.setPosition( (int) row );
		} 
		catch ( LinkedDataModelException e )
		{
			throw new OLAPException( "data.engine.BirtException", e);
		}
	}



	/**
	 * This closes the wrapped dimension cursor itself, not just this wrapper.
	 */
	@Override
	public void close( ) throws OLAPException
	{
		try 
		{
			dimensionCursor.close( );
		} catch ( LinkedDataModelException e ) 
		{
			throw new OLAPException( "data.engine.BirtException", e);
		}	
	}

	

	/**
	 * Returns the extent the dimension cursor reports; a failure becomes an OLAPException with the
	 * same message key as every other forwarded call.
	 */
	@Override
	public long getExtent( ) throws OLAPException
	{
		try
		{
			return dimensionCursor.getExtent( );
		}
		catch ( LinkedDataModelException e )
		{
			throw new OLAPException( "data.engine.BirtException", e);
		}
	}
	
}
