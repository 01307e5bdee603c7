/*
 * Builds the script view of a cube cursor row, where each group column on the query's edges
 * becomes a JSDimensionColumn that a script reaches by column name. The constructor pairs the
 * query's x and y edge definitions with the cursor's ordinate edges by position. populateDimension
 * then pairs each edge's group columns with its dimension cursors by index. The map is filled once
 * at construction, so get() only looks names up and fails on any name that is on neither edge.
 */
package com.obvivio.birt.data.linkeddatamodel.service.cube.script;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IMultiDimensionalQuery;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IEdgeDefinition;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.olap.OLAPException;
import javax.olap.cursor.CubeCursor;
import javax.olap.cursor.DimensionCursor;
import javax.olap.cursor.EdgeCursor;

import org.eclipse.birt.data.engine.core.DataException;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class JSLinkedDataSetMDCursor extends ScriptableObject
{
	
	private static final long serialVersionUID = 1L;
	
	private static Logger logger = Logger.getLogger( JSLinkedDataSetMDCursor.class.getName( ) );
	
	/**
	 * Keyed by group column name; a name that appears more than once across the edges shares one
	 * entry.
	 */
	private HashMap<String, JSDimensionColumn> dimMap = new HashMap<String, JSDimensionColumn>( );
	
	
	public JSLinkedDataSetMDCursor(IMultiDimensionalQuery query, CubeCursor cursor)
	{
		try
		{
			List<EdgeCursor> edges = cursor.getOrdinateEdge( );
			// With two edges the first is bound to x and the second to y; with one edge it is
			// bound to x if the query defines x, otherwise to y.
			if(edges.size( ) == 2)
			{
				populateDimension( query.getXEdge( ), edges.get( 0 ), this.dimMap );
				populateDimension( query.getYEdge( ), edges.get( 1 ), this.dimMap );
			}
			else if(edges.size( ) == 1)
				populateDimension( query.getXEdge( ) != null ? query.getXEdge( ) : query.getYEdge( ), edges.get( 0 ), this.dimMap );
			else
			{
				// Zero edges or more than two are rejected; the actual count goes only to the log,
				// and the script sees a generic message.
				String errMsg = "Cannot initialize JSLinkedDataSetMDCursor because incorrect number of cursor edges <" + edges.size( )  + ">.";
				logger.log( Level.SEVERE, errMsg );
				throw Context.reportRuntimeError( "Invalid query definition." );
			}
			
		}
		catch ( DataException e )
		{
			logger.log( Level.SEVERE, "Cannot initialize JSLinkedDataSetMDCursor", e );
			throw Context.reportRuntimeError( "Invalid query definition." );
		}
		
	}
	
	private void populateDimension(IEdgeDefinition edgeDefn, EdgeCursor edgeCursor, HashMap<String, JSDimensionColumn> columnMap)
		throws DataException
	{
		try
		{
			List<DimensionCursor> dimensionCursors = edgeCursor.getDimensionCursor( );
			List<IColumnMeta> dimDefn = edgeDefn.getGroupColumns( );
			// Columns and cursors are paired by index, so the two counts must agree before the
			// loop runs.
			if(dimDefn.size( ) != dimensionCursors.size( ))
			{
				logger.log( Level.SEVERE, "The number of dimension levels on MDCursor cannot match that of query definition." );
				throw Context.reportRuntimeError( "Invalid MDCursor." );
			}
			for(int i=0; i<dimDefn.size( ); i++)
			{
				String col = dimDefn.get(i).getName( );
				JSDimensionColumn dimCol = columnMap.get( col );
				// A repeated column name is merged into one entry: for columns A with decorate
				// type X, then A with type Y, the first creates JSDimensionColumn(A, "X", c0) and
				// the second calls add("Y", c1), leaving one entry that maps X to c0 and Y to c1.
				if(dimCol == null)
				{
					columnMap.put( col, new JSDimensionColumn( col, dimDefn.get( i ).getDecorateType( ).name( ), dimensionCursors.get( i ) ) );
				}
				else
					dimCol.add( dimDefn.get( i ).getDecorateType( ).name( ), dimensionCursors.get( i ) );
			}
		}
		catch ( OLAPException e )
		{
			logger.log( Level.SEVERE, "Cannot get dimension cursors from MDCursor", e );
			throw Context.reportRuntimeError( "Invalid MDCursor." );
		}
		catch ( LinkedDataModelException e )
		{
			logger.log( Level.SEVERE, "Cannot get dimension columns from MDQuery", e );
			throw Context.reportRuntimeError( "Invalid MDQuery." );
		}
	}
	
	
	@Override
	public String getClassName( )
	{
		return "JSLinkedDataSetMDCursor";
	}
	
	@Override
	public Object get( String name, Scriptable start )
	{
		Object dimObj = dimMap.get( name );
		if(dimObj == null)
		{
			// An unknown name is an error here rather than NOT_FOUND, so a misspelled column in a
			// script stops with a runtime error.
			logger.log( Level.SEVERE, "Cannot get dataSetRow value <" + name + ">  from CubeCursor", "Column cannot be found on either x or y edge." );
			throw Context.reportRuntimeError( "Cannot get dataSetRow value <" + name + ">  from CubeCursor, because the column cannot be found on either x or y edge." );
		}
		else
			return dimObj;
	}
}
