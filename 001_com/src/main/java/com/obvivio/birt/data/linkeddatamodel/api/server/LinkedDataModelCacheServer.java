package com.obvivio.birt.data.linkeddatamodel.api.server;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IBaseColumnLoader;
import com.obvivio.birt.data.linkeddatamodel.api.IColumnLoader;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the columns loaded from each open data mart storage, until the storage deregisters.
 */
public class LinkedDataModelCacheServer
{
	/**
	 * Created eagerly: one instance is shared by every caller in the JVM.
	 */
	private static LinkedDataModelCacheServer instance = new LinkedDataModelCacheServer( );

	// storage id -> "data set/column" -> loaded column
	private Map<String, Map<String, IBaseColumnLoader>> storageColumns = new HashMap<String, Map<String, IBaseColumnLoader>>( );

	public static LinkedDataModelCacheServer getInstance( )
	{
		return instance;
	}

	public synchronized void register( String storageId )
	{
		// Registering again keeps the columns already loaded for that storage.
		if ( !storageColumns.containsKey( storageId ) )
			storageColumns.put( storageId, new HashMap<String, IBaseColumnLoader>( ) );
	}

	public synchronized void deregister( String storageId )
	{
		storageColumns.remove( storageId );
	}

	/**
	 * A column loaded whole, one code per row, is kept for the registered storage; a run-length
	 * loader is read once, so each call loads a new one.
	 */
	public IBaseColumnLoader getColumnLoader( String storageId, IColumnDefinition column,
			IColumnLoaderCreator creator ) throws LinkedDataModelException
	{
		// The key holds the data set name and column name only. A composite column's name lists
		// its parts, e.g. "orders/year,month".
		String key = column.getDataSet( ).getName( ) + "/" + column.getName( );
		synchronized ( this )
		{
			Map<String, IBaseColumnLoader> columns = storageColumns.get( storageId );
			if ( columns != null && columns.containsKey( key ) )
				return columns.get( key );
		}
		// The load runs outside the lock, so it does not block other callers. Two threads may both
		// load one column, and the later put wins.
		IBaseColumnLoader loader = creator.createColumn( column );
		if ( loader instanceof IColumnLoader )
		{
			synchronized ( this )
			{
				Map<String, IBaseColumnLoader> columns = storageColumns.get( storageId );
				// If the storage was never registered, or deregistered during the load, the loader
				// is returned but not kept.
				if ( columns != null )
					columns.put( key, loader );
			}
		}
		return loader;
	}
}
