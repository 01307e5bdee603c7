package com.obvivio.birt.data.storage.column;

import com.obvivio.birt.data.engine.impl.index.BTreeIndex;

import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;
import org.eclipse.birt.data.engine.impl.index.IIndexSerializer;

/**
 * This class help create different kind of index for column store and dimension
 * index
 */

public class IndexFactory
{

	/**
	 * @param name
	 * @param dataType
	 * @param ramLimit
	 * @param streamMgr
	 * @return
	 * @throws DataException
	 */
	public static IIndexSerializer createIndex( String name, Class<?> dataType,
			long ramLimit, StreamManager streamMgr ) throws DataException
	{
		// The stream name is prefixed twice. Example: name "col" gives "Index/col/btreeIndex".
		return new BTreeIndex( ramLimit,
				getIndexStreamName( name + "/btreeIndex" ),
				streamMgr,
				dataType,
				null );
	}

	/**
	 * @param name
	 * @return
	 */
	private static String getIndexStreamName( String name )
	{
		return "Index/" + name;
	}

}
