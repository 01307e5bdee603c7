/*
 * Describes a data set column, either a plain one built from a name, data set and type, or a
 * composite built from a list of parts.
 */
package com.obvivio.birt.data.linkeddatamodel.api.server;

import java.util.ArrayList;
import java.util.List;

public class ColumnDefinition implements IColumnDefinition
{
	private String name;
	private IDataSetDefinition dataSet;
	private int dataType;
	private List<IColumnDefinition> compositeColumns;

	public ColumnDefinition( String name, IDataSetDefinition dataSet, int dataType )
	{
		this.name = name;
		this.dataSet = dataSet;
		this.dataType = dataType;
		// A plain column gets its own empty parts list, so getCompositeColumns never returns null
		// for it.
		this.compositeColumns = new ArrayList<IColumnDefinition>( );
	}

	/**
	 * A composite column is named after its parts, e.g. "year,month", and lies in the data set of
	 * its first part.
	 */
	public ColumnDefinition( List<IColumnDefinition> compositeColumns )
	{
		StringBuilder name = new StringBuilder( );
		for ( IColumnDefinition column : compositeColumns )
		{
			if ( name.length( ) > 0 )
				name.append( ',' );
			name.append( column.getName( ) );
		}
		this.name = name.toString( );
		// An empty list throws here, because there is no first part to take the data set from.
		this.dataSet = compositeColumns.get( 0 ).getDataSet( );
		// A composite always reports type -1 instead of a type taken from its parts.
		this.dataType = -1;
		// The caller's list is kept, not copied, so later changes to it show up in the parts but
		// not in the name already built.
		this.compositeColumns = compositeColumns;
	}

	public String getName( )
	{
		return this.name;
	}

	public int getDataType( )
	{
		return this.dataType;
	}

	public IDataSetDefinition getDataSet( )
	{
		return this.dataSet;
	}

	public List<IColumnDefinition> getCompositeColumns( )
	{
		return this.compositeColumns;
	}
}
