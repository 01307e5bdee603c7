package com.obvivio.birt.data.linkeddatamodel.service.cube.query;

import com.obvivio.birt.data.api.service.navigate.ITableMetadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.olap.OLAPException;
import javax.olap.cursor.EdgeCursor;

import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.DataEngineSession;
import org.eclipse.birt.data.engine.olap.api.ICubeCursor;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.eclipse.birt.data.engine.olap.data.api.DimLevel;
import org.eclipse.birt.data.engine.olap.util.OlapExpressionUtil;

/**
 * Flattens a cube cursor over a linked data model into rows: one row per cell of the row and
 * column edges that has a measure value, holding the categories' values: the members of the
 * level categories, then the values of the measure categories. A category is read through the
 * binding that refers to its level, or to its measure without an aggregate-on list.
 */
public class XTabResultsJoin implements ITableMetadata
{
	private ICubeCursor cursor;
	private ICubeQueryDefinition query;
	private List<String> columns = new ArrayList<String>( );
	private List<String> bindings = new ArrayList<String>( );
	private List<Integer> types = new ArrayList<Integer>( );
	private List<Boolean> isMeasure = new ArrayList<Boolean>( );
	private List<EdgeCursor> edges;

	public XTabResultsJoin( ICubeCursor cursor, ICubeQueryDefinition query,
			List<String> categoryColumns, DataEngineSession session,
			Map<String, Object> appContext ) throws DataException
	{
		this.cursor = cursor;
		this.query = query;
		for ( String category : categoryColumns )
		{
			IBinding binding = findBinding( category );
			// A category with no matching binding is dropped. This keeps columns, bindings, types
			// and isMeasure the same length, with entry i of each describing the same column.
			if ( binding == null )
				continue;
			columns.add( category );
			bindings.add( binding.getBindingName( ) );
			types.add( binding.getDataType( ) );
			// Marks the columns whose non-null value lets next() return a cell as a row.
			isMeasure.add( OlapExpressionUtil.getMeasure( binding.getExpression( ) ) != null );
		}
		try
		{
			this.edges = cursor.getOrdinateEdge( );
			// the rows start from the first cell, wherever the cursor stands
			for ( EdgeCursor edge : edges )
				edge.beforeFirst( );
		}
		catch ( OLAPException e )
		{
			throw new DataException( e.getLocalizedMessage( ), e );
		}
	}

	/**
	 * A measure is read preferably through a binding that keeps the measure's own function.
	 */
	private IBinding findBinding( String category ) throws DataException
	{
		IBinding found = null;
		for ( IBinding b : (List<IBinding>) query.getBindings( ) )
		{
			if ( !( b.getExpression( ) instanceof IScriptExpression ) )
				continue;
			String text = ( (IScriptExpression) b.getExpression( ) ).getText( );
			DimLevel level = OlapExpressionUtil.isReferenceToDimLevel( text )
					? OlapExpressionUtil.getTargetDimLevel( text ) : null;
			// Only a plain level reference matches; a reference to a level attribute (attrName
			// set) is passed over. A level match is returned at once.
			if ( level != null && level.getAttrName( ) == null
					&& level.getLevelName( ).equals( category ) )
				return b;
			if ( category.equals( OlapExpressionUtil.getMeasure( b.getExpression( ) ) )
					&& b.getAggregatOns( ).isEmpty( ) )
			{
				// A measure binding without its own aggregate function wins at once. Otherwise the
				// first matching binding with a function, in binding order, is used.
				if ( b.getAggrFunction( ) == null )
					return b;
				if ( found == null )
					found = b;
			}
		}
		return found;
	}

	/**
	 * The next cell with a measure value, walking the column edge inside the row edge; null after
	 * the last.
	 */
	public Object[] next( ) throws DataException
	{
		try
		{
			while ( nextCell( ) )
			{
				Object[] row = new Object[columns.size( )];
				boolean hasMeasure = false;
				for ( int i = 0; i < row.length; i++ )
				{
					row[i] = cursor.getObject( bindings.get( i ) );
					if ( isMeasure.get( i ) && row[i] != null )
						hasMeasure = true;
				}
				// A cell whose measure columns are all null is skipped. With no measure columns at
				// all, every cell is skipped and null comes back.
				if ( hasMeasure )
					return row;
			}
			return null;
		}
		catch ( OLAPException e )
		{
			throw new DataException( e.getLocalizedMessage( ), e );
		}
	}

	private boolean nextCell( ) throws OLAPException
	{
		// No edges give no cells; a single edge's positions are the cells themselves.
		if ( edges.isEmpty( ) )
			return false;
		if ( edges.size( ) == 1 )
			return edges.get( 0 ).next( );
		// Edge 1 is walked outside edge 0, and any further edges are ignored. For example, 2 outer
		// and 3 inner members give (o1,i1), (o1,i2), (o1,i3), (o2,i1), and so on.
		EdgeCursor outer = edges.get( 1 );
		EdgeCursor inner = edges.get( 0 );
		// Only on the first call is the outer edge still before its first member. An empty outer
		// edge gives no cells.
		if ( outer.isBeforeFirst( ) && !outer.first( ) )
			return false;
		// When the inner edge runs out, the outer edge steps on and the inner one rewinds. An
		// empty inner edge walks the outer edge to its end and yields nothing.
		while ( !inner.next( ) )
		{
			if ( !outer.next( ) )
				return false;
			inner.beforeFirst( );
		}
		return true;
	}

	public String getName( )
	{
		return query.getName( );
	}

	public int getColumnCount( )
	{
		return columns.size( );
	}

	public String getColumnName( int index )
	{
		return columns.get( index );
	}

	public int getColumnType( int index )
	{
		return types.get( index );
	}
}
