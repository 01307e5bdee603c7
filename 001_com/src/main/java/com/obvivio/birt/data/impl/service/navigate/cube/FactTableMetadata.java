/*
 * Describes a fact table as named, typed columns. One constructor derives the columns from cube
 * metadata; the other takes a ready list, as FactTableJoinNavigator builds it. The getters index
 * straight into that list.
 */
package com.obvivio.birt.data.impl.service.navigate.cube;

import com.obvivio.birt.data.api.service.navigate.ITableMetadata;
import com.obvivio.birt.data.api.service.navigate.cube.ICubeMeta;
import com.obvivio.birt.data.api.service.navigate.cube.IDimensionMeta;
import com.obvivio.birt.data.api.service.navigate.cube.ILevelAttributeMeta;
import com.obvivio.birt.data.api.service.navigate.cube.ILevelKeyMeta;
import com.obvivio.birt.data.api.service.navigate.cube.ILevelMeta;
import com.obvivio.birt.data.api.service.navigate.cube.IMeasureMeta;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.data.engine.core.DataException;

/**
 * Implement {@link ITableMetadata}
 */
public class FactTableMetadata implements ITableMetadata
{
	private String name;

	private List<ColumnMeta> columns;

	/**
	 * Column order is, for each dimension and each of its levels, the level's keys and then its
	 * attributes, with all measures last. Example: one dimension with one level of 1 key and 2
	 * attributes, plus 2 measures, gives 5 columns with the key first.
	 */
	FactTableMetadata( String name, ICubeMeta cubeMeta )
	{
		this.name = name;
		List<IDimensionMeta> dimensions = cubeMeta.getDimensions( );
		List<IMeasureMeta> measures = cubeMeta.getMeasures( );
		this.columns = new ArrayList<ColumnMeta>( );
		for ( int i = 0; i < dimensions.size( ); i++ )
		{
			List<ILevelMeta> levels = dimensions.get( i ).getLevels( );
			for ( int j = 0; j < levels.size( ); j++ )
			{
				List<ILevelKeyMeta> keys = levels.get( j ).getKeys( );
				for ( int k = 0; k < keys.size( ); k++ )
				{
					this.columns.add( new ColumnMeta( keys.get( k )
							.getNativeName( ), keys.get( k ).getType( ) ) );
				}
				List<ILevelAttributeMeta> attributes = levels.get( j )
						.getAttributes( );
				for ( int k = 0; k < attributes.size( ); k++ )
				{
					this.columns.add( new ColumnMeta( attributes.get( k )
							.getNativeName( ), attributes.get( k ).getType( ) ) );
				}
			}
		}
		for ( int i = 0; i < measures.size( ); i++ )
		{
			this.columns.add( new ColumnMeta( measures.get( i ).getNativeName( ),
					measures.get( i ).getType( ) ) );
		}
	}
	
	/**
	 * Keeps the caller's list itself, so later changes to that list show up in this metadata.
	 */
	public FactTableMetadata(String name,List<ColumnMeta> columns)
	{
		this.name = name;
		this.columns =  columns;
	}

	public int getColumnCount( ) throws DataException
	{
		return this.columns.size( );
	}

	/**
	 * index must lie in 0..getColumnCount()-1; the list lookup throws otherwise.
	 */
	public String getColumnName( int index ) throws DataException
	{
		return this.columns.get( index ).getName( );
	}

	public int getColumnType( int index ) throws DataException
	{
		return this.columns.get( index ).getType( );
	}

	public String getName( ) throws DataException
	{
		return this.name;
	}

}
