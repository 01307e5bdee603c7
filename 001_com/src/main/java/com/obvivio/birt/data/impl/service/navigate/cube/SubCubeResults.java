/*
 * Results of a sub-cube query that can also return the parent cube's fact table narrowed to the
 * sub-cube's position. getFactTable turns the member values at the first position of the sub-cube
 * cursor's edges into equality filters on level expressions. It adds those filters to the parent's
 * query definition, asks the parent CubeResults for its fact table, then removes the filters
 * again. The parent definition is therefore changed for the duration of that call. getFactTable
 * and getMeta both return null when the parent is not a CubeResults.
 */
package com.obvivio.birt.data.impl.service.navigate.cube;

import com.obvivio.birt.data.api.service.navigate.ITableNavigator;
import com.obvivio.birt.data.api.service.navigate.cube.ICubeMeta;
import com.obvivio.birt.data.api.service.navigate.cube.ICubeResults;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.olap.cursor.EdgeCursor;

import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.core.script.JavascriptEvalUtil;
import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.data.engine.api.IBaseExpression;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.api.IFilterDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ConditionalExpression;
import org.eclipse.birt.data.engine.api.querydefn.FilterDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.olap.api.ICubeCursor;
import org.eclipse.birt.data.engine.olap.api.ICubeQueryResults;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.eclipse.birt.data.engine.olap.api.query.IDimensionDefinition;
import org.eclipse.birt.data.engine.olap.api.query.IEdgeDefinition;
import org.eclipse.birt.data.engine.olap.api.query.IHierarchyDefinition;
import org.eclipse.birt.data.engine.olap.api.query.ILevelDefinition;
import org.eclipse.birt.data.engine.olap.api.query.ISubCubeQueryDefinition;
import org.eclipse.birt.data.engine.olap.impl.query.SubCubeQueryResults;
import org.mozilla.javascript.Scriptable;

/**
 * SubCubeResults
 */
public class SubCubeResults extends SubCubeQueryResults implements
		ICubeResults {
	private ISubCubeQueryDefinition query;
	private ICubeQueryResults parent;
	
	public SubCubeResults(ISubCubeQueryDefinition query,
			ICubeQueryResults parent, Scriptable scope, ScriptContext cx) throws DataException {
		super(query, parent, scope, cx);
		this.parent = parent;
		this.query = query;
	}

	public ITableNavigator getFactTable( ) throws DataException, IOException {
		// Only a CubeResults parent exposes the query definition and fact table used below.
		if( !( parent instanceof CubeResults ) )
			return null;
		CubeResults parentResults = (CubeResults) parent;
		ICubeQueryDefinition parentCubeQueryDefinition = parentResults.getCubeQueryDef( );

		// Firstly, create dimension filters based on sub-cube query definition
		List<IFilterDefinition> filters = populateDimensionFilters( );
		for( int i = 0; i < filters.size( ); i++ ) {
			// The filters go onto the parent's own definition, so they must be in place before its
			// fact table is built.
			parentCubeQueryDefinition.addFilter( filters.get( i ) );
		}

		// Get the fact table with the filters applied, then remove them again
		ITableNavigator result = parentResults.getFactTable( );
		
		// Takes the added filters back out through getFilters, so the restriction applies only to
		// the fact table fetched above.
		for( int i = 0; i < filters.size( ); i++ ) {
			parentCubeQueryDefinition.getFilters( ).remove( filters.get( i ) );
		}
		return result;
	}
	
	/**
	 * Opens the sub-cube cursor at the starting levels and reads member values through the
	 * parent's bindings. With no starting levels, it adds a filter for each bound level of the
	 * first hierarchy of every column-edge and row-edge dimension. Otherwise it adds a filter only
	 * for each given starting level that has a binding.
	 */
	private List<IFilterDefinition> populateDimensionFilters( ) throws DataException {
		ICubeQueryDefinition parentCubeQueryDefinition = ((CubeResults)parent).getCubeQueryDef( );
		
		ICubeCursor cubeCursor = getSubCubeCursor( query.getStartingLevelOnColumn( ), query.getStartingLevelOnRow( ) );
		
		EdgeCursor edge1 = (EdgeCursor) cubeCursor.getOrdinateEdge( ).get( 0 );
		EdgeCursor edge2 = (EdgeCursor) cubeCursor.getOrdinateEdge( ).get( 1 );
		// beforeFirst followed by next puts each edge on its first position, which is where
		// getObject reads the values below.
		edge1.beforeFirst( );
		edge1.next( );
		edge2.beforeFirst( );
		edge2.next( );
		
		List bindings = parentCubeQueryDefinition.getBindings( );

		List<IFilterDefinition> filterDefList = new ArrayList<IFilterDefinition>( );

		if( query.getStartingLevelOnColumn( ) == null && query.getStartingLevelOnRow( ) == null )
		{
			IEdgeDefinition colEdgeDef = parentCubeQueryDefinition.getEdge( ICubeQueryDefinition.COLUMN_EDGE );
			List<IDimensionDefinition> dims = colEdgeDef.getDimensions( );
			for( int i = 0; i < dims.size( ); i++ )
			{
				// Only the first hierarchy of each dimension is examined.
				List<ILevelDefinition> levels = ( (IHierarchyDefinition) dims.get( i )
						.getHierarchy( )
						.get( 0 ) ).getLevels( );
				for( int j = 0; j < levels.size( ); j++ )
				{
					String levelExpression = ExpressionUtil.createJSDimensionExpression( dims.get( i )
							.getName( ), levels.get( j ).getName( ) );
					// A level with no binding is skipped, because no value can be read for it.
					String bindingName = getBindingName( bindings, levelExpression );
					if( bindingName != null )
					{
						// The cursor value is converted with toString, then turned into a
						// JavaScript string literal by createFilter.
						filterDefList.add( createFilter( levelExpression,
								cubeCursor.getObject( bindingName ).toString( ) ) );
					}
				}
			}
			
			IEdgeDefinition rowEdgeDef = parentCubeQueryDefinition.getEdge( ICubeQueryDefinition.ROW_EDGE );
			dims = rowEdgeDef.getDimensions( );
			for( int i = 0; i < dims.size( ); i++ )
			{
				List<ILevelDefinition> levels = ( (IHierarchyDefinition) dims.get( i )
						.getHierarchy( )
						.get( 0 ) ).getLevels( );
				for( int j = 0; j < levels.size( ); j++ )
				{
					String levelExpression = ExpressionUtil.createJSDimensionExpression( dims.get( i )
							.getName( ), levels.get( j ).getName( ) );
					String bindingName = getBindingName( bindings, levelExpression );
					if( bindingName != null )
					{
						filterDefList.add( createFilter( levelExpression,
								cubeCursor.getObject( bindingName ).toString( ) ) );
					}
				}
			}
		} 
		else 
		{
			if( query.getStartingLevelOnColumn( ) != null )
			{
				// The starting level text is used both to look up the binding and as the filter's
				// level expression.
				String bindingName = getBindingName( bindings, query.getStartingLevelOnColumn( ) );
				if( bindingName != null )
				{
					filterDefList.add( createFilter( query.getStartingLevelOnColumn( ), 
							cubeCursor.getObject( bindingName ).toString( ) ) );
				}
			}
			if( query.getStartingLevelOnRow( ) != null )
			{
				String bindingName = getBindingName( bindings, query.getStartingLevelOnRow( ) );
				if( bindingName != null )
				{
					filterDefList.add( createFilter( query.getStartingLevelOnRow( ),
							cubeCursor.getObject( bindingName ).toString( ) ) );
				}
			}
		}
		
		return filterDefList;
	}
	
	/**
	 * Returns the name of the first binding whose expression is a ScriptExpression with exactly
	 * this text, or null if none matches. Other expression kinds compare as an empty string, so
	 * they never match a non-empty level expression.
	 */
	private String getBindingName( List bindings , String levelExpression) throws DataException
	{
		for( int i = 0; i < bindings.size( ); i++ )
		{
			IBaseExpression expression = ((IBinding)bindings.get( i )).getExpression( );
			String expressionText = "";
			if( expression instanceof ScriptExpression )
				expressionText = ((ScriptExpression)expression).getText( );
			if( levelExpression.equals( expressionText ) )
			{
				return ((IBinding)bindings.get( i )).getBindingName( );
			}
		}
		
		return null;
		
	}
	
	/**
	 * The level must equal the member value, given as a JavaScript string, as the only operand.
	 */
	private IFilterDefinition createFilter(String levelExpression, String levelValue)
	{
		return new FilterDefinition( new ConditionalExpression( levelExpression,
				IConditionalExpression.OP_EQ, 
				JavascriptEvalUtil.transformToJsExpression( levelValue ) ) );
	}

	/**
	 * Delegates to the parent's metadata, so a sub-cube reports the same dimensions and measures
	 * as its parent.
	 */
	public ICubeMeta getMeta( ) throws DataException {
		if( !( parent instanceof CubeResults ) )
			return null;
		return ((CubeResults)parent).getMeta( );
	}

}
