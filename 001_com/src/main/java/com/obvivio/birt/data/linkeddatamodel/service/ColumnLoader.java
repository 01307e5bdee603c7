/*
 * Pairs a column's int codes with the IColumnDictionary they index into; both are stored as passed
 * and returned as the same references.
 */
package com.obvivio.birt.data.linkeddatamodel.service;

import com.obvivio.birt.data.linkeddatamodel.api.IColumnDictionary;
import com.obvivio.birt.data.linkeddatamodel.api.IColumnLoader;

import java.util.logging.Logger;

import org.eclipse.birt.core.exception.BirtException;

public class ColumnLoader implements IColumnLoader
{
	private int[] values;
	private IColumnDictionary dictionary;
	private static Logger log = Logger.getLogger( ColumnLoader.class.getName( ));
	
	public ColumnLoader( int[] values, IColumnDictionary dictionary )
			throws BirtException
	{
		this.dictionary = dictionary;
		this.values = values;
	}
	
	public int[] getColumn( )
	{
		return values;
	}

	public IColumnDictionary getDictionary( )
	{
		return dictionary;
	}
}
