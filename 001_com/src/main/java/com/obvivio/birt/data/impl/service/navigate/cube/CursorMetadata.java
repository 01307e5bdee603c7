/*
 * Builds the column layout of a cube cursor as table metadata, with a column name and data type
 * for each query binding. The constructor first lists the dimension levels of the row and column
 * edges in the requested order and reserves one leading slot per level. It fills each of those
 * slots with a binding that refers to exactly that level, and puts other bindings into the slots
 * that follow. Bindings that fit nowhere then fill the remaining gaps in a final pass, and the
 * getters only read the two parallel arrays.
 */
package com.obvivio.birt.data.impl.service.navigate.cube;

import com.obvivio.birt.data.api.service.navigate.ITableMetadata;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.eclipse.birt.data.engine.olap.api.query.IDimensionDefinition;
import org.eclipse.birt.data.engine.olap.api.query.IEdgeDefinition;
import org.eclipse.birt.data.engine.olap.api.query.IHierarchyDefinition;
import org.eclipse.birt.data.engine.olap.api.query.ILevelDefinition;
import org.eclipse.birt.data.engine.olap.data.api.DimLevel;
import org.eclipse.birt.data.engine.olap.util.OlapExpressionUtil;

public class CursorMetadata implements ITableMetadata
{

	/**
	 * Parallel to columnDataType: index i holds the binding name reported for column i.
	 */
	private String[] columnNames;
	private int[] columnDataType;

	CursorMetadata( ICubeQueryDefinition cubeQueryDefinition, boolean rowFirst )
			throws DataException
	{
		List<DimLevel> dimLevels = new ArrayList<DimLevel>( );
		// The same rowFirst flag is passed from CursorNavigator, so the metadata and the navigator
		// agree on which edge's levels take the lowest column indexes.
		if ( rowFirst )
		{
			// Get rows’ dimLevels
			getDimLevelInEdge( cubeQueryDefinition.getEdge( ICubeQueryDefinition.ROW_EDGE ), dimLevels );

			// Get columns’ dimLevels
			getDimLevelInEdge( cubeQueryDefinition.getEdge( ICubeQueryDefinition.COLUMN_EDGE ), dimLevels );
		}
		else
		{
			// Get columns’ dimLevels first
			getDimLevelInEdge( cubeQueryDefinition.getEdge( ICubeQueryDefinition.COLUMN_EDGE ), dimLevels );
			// Get rows’ dimLevels
			getDimLevelInEdge( cubeQueryDefinition.getEdge( ICubeQueryDefinition.ROW_EDGE ), dimLevels );
		}

		// Get all bindings' name
		List bindings = cubeQueryDefinition.getBindings( );
		// Both arrays get one slot per binding, not per level, so the reserved level slots only
		// all exist when there are at least as many bindings as levels.
		columnNames = new String[bindings.size( )];
		columnDataType = new int[bindings.size( )];

		// Slots below ptr are reserved for levels, and other bindings start after them. Example: 3
		// levels and 5 bindings give slots 0..2 for levels and 3..4 for the rest; with 3 levels
		// and 2 bindings, ptr starts past the end and every non-level binding goes to
		// remainedBinding.
		int ptr = dimLevels.size( );
		List<IBinding> remainedBinding = new ArrayList<IBinding>( );
		for ( int i = 0; i < bindings.size( ); i++ )
		{
			IBinding binding = (IBinding) bindings.get( i );
			if( binding.getExpression() instanceof  IScriptExpression)
			{
				try
				{
					DimLevel dimLevel = OlapExpressionUtil.getTargetDimLevel( ((IScriptExpression)binding.getExpression()).getText() );
					// Only a plain level reference with no attribute can claim a level slot; a
					// reference to a level attribute is placed like any other binding.
					if ( dimLevel != null&& dimLevel.getAttrName() == null )
					{
						boolean found = false;
						for ( int j = 0; j < dimLevels.size( ); j++ )
						{
							// The null check keeps the first binding for a level, so a later
							// binding naming the same level finds the slot taken and falls to
							// remainedBinding.
							if ( dimLevel.equals( dimLevels.get( j ) )&& columnNames[j] == null )
							{
								columnNames[j] = binding.getBindingName( );
								columnDataType[j] = binding.getDataType( );
								found = true;
							}
						}
						if(!found)
							remainedBinding.add(binding);
					}
					else
					{
						if(ptr<columnNames.length)
						{
							columnNames[ptr] = binding.getBindingName( );
							columnDataType[ptr] = binding.getDataType( );
							ptr++;
						}
						else
						{
							remainedBinding.add(binding);
						}
					}
				}
				catch( DataException e )
				{
					// An expression that cannot be resolved to a level is placed like a non-level
					// binding instead of aborting the constructor.
					if(ptr<columnNames.length)
					{
						columnNames[ptr] = binding.getBindingName( );
						columnDataType[ptr] = binding.getDataType( );
						ptr++;
					}
					else
					{
						remainedBinding.add(binding);
					}
					
				}
			}else
			{
				if(ptr<columnNames.length)
				{
					columnNames[ptr] = binding.getBindingName( );
					columnDataType[ptr] = binding.getDataType( );
					ptr++;
				}
				else
				{
					remainedBinding.add(binding);
				}
			}
		}
		// Each leftover binding takes the lowest still-empty slot, in binding order, which fills
		// both unmatched level slots and overflow from the ptr range.
		for(int i=0;i<remainedBinding.size();i++)
		{
			for(int j=0;j<columnNames.length;j++)
			{
				if(columnNames[j]==null)
				{
					columnNames[j] = remainedBinding.get(i).getBindingName();
					columnDataType[j] = remainedBinding.get(i).getDataType();
					break;
				}
			}
		}
	}

	/**
	 * Appends one DimLevel per level of the first hierarchy of each dimension on the edge, in edge
	 * order; a null edge adds nothing.
	 */
	private void getDimLevelInEdge( IEdgeDefinition edgeDef,
			List<DimLevel> dimLevels )
	{
		if ( edgeDef == null )
			return;
		List dimensionDefs = edgeDef.getDimensions( );
		for ( int i = 0; i < dimensionDefs.size( ); i++ )
		{
			IDimensionDefinition dimensionDef = (IDimensionDefinition) dimensionDefs.get( i );
			List levels = ( (IHierarchyDefinition) dimensionDef.getHierarchy( )
					.get( 0 ) ).getLevels( );
			for ( int j = 0; j < levels.size( ); j++ )
			{
				dimLevels.add( new DimLevel( dimensionDef.getName( ),
						( (ILevelDefinition) levels.get( j ) ).getName( ) ) );
			}
		}
	}

	public int getColumnCount( ) throws DataException
	{
		return columnNames.length;
	}

	public String getColumnName( int index ) throws DataException
	{
		return columnNames[index];
	}

	public int getColumnType( int index ) throws DataException
	{
		return this.columnDataType[index];
	}

	/**
	 * Cursor metadata carries no table name, so this returns null.
	 */
	public String getName( ) throws DataException
	{
		return null;
	}
}
