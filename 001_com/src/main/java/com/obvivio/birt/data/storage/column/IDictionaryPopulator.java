package com.obvivio.birt.data.storage.column;

import com.obvivio.birt.data.storage.column.block.IDictionary;

import org.eclipse.birt.data.engine.core.DataException;

/**
 * This class represent the populator to populate the dictionary.
 * This can switch between memory mode and disk mode
 */

public interface IDictionaryPopulator
{

	/**
	 * Objects are added one at a time. getDictionarySize and getDictionary report what has been
	 * added so far.
	 */
	void put( Object object ) throws DataException;
	
	int getDictionarySize( ) throws DataException;

	IDictionary getDictionary() throws DataException;

}
