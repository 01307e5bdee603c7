package com.obvivio.birt.data.linkeddatamodel.service.cube.query;

import com.obvivio.birt.data.impl.service.navigate.cube.TableNavigator;

import org.eclipse.birt.data.engine.core.DataException;

/**
 * Table navigator over the rows a cube cursor over a linked data model is flattened into.
 */
public class XLSResultNavigator extends TableNavigator
{
	private XTabResultsJoin join;

	public XLSResultNavigator( int bufferSize, XTabResultsJoin join ) throws DataException
	{
		super( join, bufferSize );
		this.join = join;
	}

	@Override
	protected Object[] populateNextValue( ) throws DataException
	{
		// Rows come straight from the join, which returns null once no cell with a measure value
		// is left.
		return join.next( );
	}
}
