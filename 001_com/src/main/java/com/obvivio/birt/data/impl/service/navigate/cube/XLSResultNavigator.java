/*
 * Fills TableNavigator's row cache from a FactTableNavigator, making that navigator's rows
 * scrollable; close releases the row buffer first, then the wrapped navigator.
 */
package com.obvivio.birt.data.impl.service.navigate.cube;

import com.obvivio.birt.data.api.service.navigate.ITableMetadata;

import java.io.IOException;

import org.eclipse.birt.data.engine.core.DataException;

public class XLSResultNavigator extends TableNavigator
{
	private FactTableNavigator navigator;
	
	public XLSResultNavigator(
			ITableMetadata tableMetadata,
			int bufferSize, FactTableNavigator navigator ) throws DataException, IOException
	{
		super( tableMetadata, bufferSize );
		this.navigator = navigator;
	}

	@Override
	protected Object[] populateNextValue( ) throws DataException
	{
		// Each call consumes the next row of the wrapped navigator.
		return navigator.populateNextValue( );
	}
	
	@Override
	public void close( ) throws DataException
	{
		super.close( );
		navigator.close( );
	}
}
