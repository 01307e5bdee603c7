/*
 * Gives each column a signed buffer position from its storage type: run-length and AUTO columns
 * get 1, 2, 3 in order, and all others get -1, -2, -3. After the loop both counters sit one past
 * the last value used and are turned into counts. For example, three raw columns leave rawCols at
 * -4, which becomes 3.
 */
package com.obvivio.birt.data.storage.column.impl;

import com.obvivio.birt.data.storage.column.IColumnStoreMetadata;

public class BufferedRowMetadata
{
	private int[] fieldsPosition;
	private int rawCols;
	private int codeCols;
	public BufferedRowMetadata( IColumnStoreMetadata columnMeta )
	{
		fieldsPosition = new int[columnMeta.getColumnCount( )];
		rawCols = -1;
		codeCols = 1;
		for ( int i = 0; i < fieldsPosition.length; i++ )
		{
			short type = columnMeta.getStorageType( columnMeta.getColumnName( i ) );
			// positive positions index code values, negative ones raw values
			if( type == IColumnStoreMetadata.RLE_ENCODE_BLOCK || type == IColumnStoreMetadata.AUTO )
			{
				fieldsPosition[i] = codeCols++;
			}
			else
			{
				fieldsPosition[i] = rawCols--;
			}
		}
		rawCols = -rawCols;
		rawCols--;
		codeCols--;
		
	}
	
	public int getBufferPosition( int index )
	{
		return this.fieldsPosition[index];
	}
	
	public int getCodeValuePosition( int index)
	{
		return this.fieldsPosition[index] - 1;
	}
	
	public int getRawColumnCount( )
	{
		return this.rawCols;
	}
	
	public int getCodeColumnCount( )
	{
		return this.codeCols;
	}
}
