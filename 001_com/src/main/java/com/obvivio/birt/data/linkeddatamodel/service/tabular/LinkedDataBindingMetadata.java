/*
 * Exposes a query's bindings as result metadata with 1-based column indexes. The binding list is
 * filled once in the constructor. It holds every binding when no ACL helper is given, or when the
 * helper allows the data set and reports no inaccessible column. Otherwise it stays empty, so a
 * denied query reports zero columns.
 */
package com.obvivio.birt.data.linkeddatamodel.service.tabular;

import com.obvivio.birt.data.linkeddatamodel.service.LinkedDataACLUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IBaseQueryDefinition;
import org.eclipse.birt.data.engine.api.IResultMetaData;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.core.DataException;

public class LinkedDataBindingMetadata implements IResultMetaData
{
	/**
	 * Ordered as the query's bindings map yields its values; list position i is column i+1.
	 */
	private List<Binding> bindings = new ArrayList<Binding>( );
	
	public LinkedDataBindingMetadata( IBaseQueryDefinition queryDefn, LinkedDataACLUtil aclUtil )
		throws DataException
	{
		if ( aclUtil == null )
		{
			bindings.addAll( queryDefn.getBindings( )
					.values( ) );
		}
		else
		{
			if ( aclUtil.allowAccessDataSet( )
					&& !aclUtil.containsInaccessibleColumn( queryDefn ) )
			{
				bindings.addAll( queryDefn.getBindings( )
						.values( ) );
			}
		}
	}

	@Override
	public int getColumnCount()
	{
		return bindings.size( );
	}
	private void checkIndexRange( int index) throws DataException
	{
		// Valid indexes run from 1 to size: with three bindings, index 1 reads bindings.get(0),
		// index 3 reads bindings.get(2), and 0 or 4 throw DataException.
		if(index <=0 | index > bindings.size( ))
			throw new DataException("data.engine.InvalidFieldIndex");
	}

	@Override
	public String getColumnName( int index) throws BirtException
	{
		checkIndexRange( index );
		return bindings.get( index - 1 ).getBindingName( );
	}
	

	@Override
	public int getColumnType( int index ) throws BirtException
	{
		checkIndexRange( index );
		return bindings.get( index -1).getDataType( );
	}

	@Override
	public String getColumnAlias( int index ) throws BirtException
	{
		// The alias is the binding name, with the same range check.
		return getColumnName( index );
	}

	@Override
	public String getColumnTypeName( int index ) throws BirtException
	{
		checkIndexRange( index );
		return DataType.getName( bindings.get( index -1).getDataType( ) );
	}

	@Override
	public String getColumnNativeTypeName( int index ) throws BirtException
	{
		// No native type is kept; null is returned for any index, and no range check is made.
		return null;
	}

	@Override
	public String getColumnLabel( int index ) throws BirtException
	{
		checkIndexRange( index );
		return bindings.get( index -1).getDisplayName( );
	}

	@Override
	public boolean isComputedColumn( int index ) throws BirtException
	{
		return false;
	}

}
