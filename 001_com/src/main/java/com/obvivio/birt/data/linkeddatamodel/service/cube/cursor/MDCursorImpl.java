/*
 * Wraps an IMultiDimensionalCursor as a javax.olap CubeCursor and exposes its X and Y edges as
 * edge cursors built through CursorFactory. The constructor first initializes the shared
 * LinkedDataValueFetcher with the cube cursor, then hands that same fetcher to each edge cursor.
 * getObject(String) reads values from the fetcher by column name.
 */
package com.obvivio.birt.data.linkeddatamodel.service.cube.cursor;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IEdgeCursor;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IMultiDimensionalCursor;
import com.obvivio.birt.data.linkeddatamodel.service.LinkedDataValueFetcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.olap.OLAPException;
import javax.olap.cursor.CubeCursor;
import javax.olap.cursor.EdgeCursor;

import org.eclipse.birt.data.engine.core.DataException;

/**
 * MDCursorImpl
 * 
 */
public class MDCursorImpl extends AbstractMDCursor implements CubeCursor
{
	/**
	 * Filled once in the constructor: with both edges, X is at index 0 and Y at 1; with one edge,
	 * that edge sits alone at index 0; with none, the list stays empty.
	 */
	private List<EdgeCursor> ordinateEdge = new ArrayList<EdgeCursor>();
	private IMultiDimensionalCursor mdCursor;
	private LinkedDataValueFetcher valueFetcher;	

	public MDCursorImpl(IMultiDimensionalCursor mdCursor, LinkedDataValueFetcher valueFetcher)
			throws DataException
	{
		this.mdCursor = mdCursor;
		this.valueFetcher = valueFetcher;
		// The fetcher is initialized before any edge cursor is built, so it already holds the cube
		// cursor when each edge cursor receives it.
		valueFetcher.init(mdCursor, false);
		IEdgeCursor xEdgeCursor;
		try {
			xEdgeCursor = mdCursor.getXEdge( );
			IEdgeCursor yEdgeCursor = mdCursor.getYEdge( );
			if(xEdgeCursor != null && yEdgeCursor != null){
				ordinateEdge.add(CursorFactory.createEdgeCursor( this, xEdgeCursor, valueFetcher));
				ordinateEdge.add(CursorFactory.createEdgeCursor( this, yEdgeCursor, valueFetcher));
			}else if(xEdgeCursor != null)
				ordinateEdge.add(CursorFactory.createEdgeCursor( this, xEdgeCursor, valueFetcher));
			else if(yEdgeCursor != null)
				ordinateEdge.add(CursorFactory.createEdgeCursor( this, yEdgeCursor, valueFetcher));
		} catch (LinkedDataModelException e) {
			 throw DataException.wrap( e );
		}
		
	}

	/**
	 * @return IMultiDimensionalCursor
	 */
	public IMultiDimensionalCursor getMdCursor( )
	{
		return mdCursor;
	}

	public Object getObject( String columnName )
			throws OLAPException
	{	
		if ( mdCursor == null )
			return null;
		try
		{
			return valueFetcher.getValue( columnName );
		}
		catch ( DataException e )
		{
			 // Only the localized message of the DataException is carried over to the
			 // OLAPException.
			 throw new OLAPException(e.getLocalizedMessage());
		}
	}
	
	public List getOrdinateEdge( )
			throws OLAPException
	{
		return ordinateEdge;
	}
	

	
	public Collection getPageEdge( )
			throws OLAPException
	{
		// Returns a new empty list on each call, since this cube has no page edges.
		return new ArrayList( 0 );
	}
	
	
	public void synchronizePages( )
			throws OLAPException
	{
		
	}
	
}
