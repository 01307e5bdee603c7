/*
 * Gives access to one archive file: it lazily opens a reader and a writer over it and loads named
 * data objects and per-column string tables from the reader, caching data objects by name. Each
 * instance takes a process-wide sequential id at construction and registers it with the linked
 * data model cache server; close releases the reader and writer and deregisters that id. Reads in
 * getDataObject and getStringTable use the reader field, so getArchiveReader must have been called
 * first.
 */
package com.obvivio.birt.data.impl.datamart;

import com.obvivio.birt.data.api.datamart.IDataMartStorage;
import com.obvivio.birt.data.engine.impl.index.BTreeIndex;
import com.obvivio.birt.data.engine.impl.index.DataSetNumberIndex;
import com.obvivio.birt.data.linkeddatamodel.api.server.LinkedDataModelCacheServer;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.eclipse.birt.core.archive.IDocArchiveReader;
import org.eclipse.birt.core.archive.IDocArchiveWriter;
import org.eclipse.birt.core.archive.compound.ArchiveReader;
import org.eclipse.birt.core.archive.compound.ArchiveWriter;
import org.eclipse.birt.core.archive.compound.IArchiveFile;
import org.eclipse.birt.core.util.IOUtil;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.StringTable;
import org.eclipse.birt.data.engine.impl.index.DataSetInMemoryStringIndex;
import org.eclipse.birt.data.engine.odi.IResultClass;

/**
 * The document object model for data engine's save and reload operation
 */
public class DataMartStorage implements IDataMartStorage
{
	/**
	 * Created on first request by getArchiveReader and getArchiveWriter, then reused until close
	 * resets them.
	 */
	private IDocArchiveReader reader = null;
	private IDocArchiveWriter writer = null;

	private IArchiveFile archiveFile;
	/**
	 * Values are either loaded objects kept strongly or SoftReferences that may be cleared under
	 * memory pressure, after which the object is read again from the archive.
	 */
	private Map dataObjectMap;
	private String uniqueId;
	/**
	 * Shared by all instances and only changed under the class lock.
	 */
	private static int storageId = 0;

	public DataMartStorage( IArchiveFile partArchiveFile )
			throws DataException
	{
		try
		{
			archiveFile = partArchiveFile;
			dataObjectMap = new Hashtable( );
			// Taking the id and registering it under one class lock means no two instances get the
			// same id.
			synchronized(DataMartStorage.class){
				this.uniqueId = String.valueOf( storageId++ );
				LinkedDataModelCacheServer.getInstance( ).register(this.uniqueId);
			}
		}
		catch ( Exception ex )
		{
			throw new DataException( ex.getLocalizedMessage( ), ex);
		}
	}

	public void close( ) throws DataException
	{
		// With a null archive file nothing is closed and the id stays registered.
		if ( archiveFile != null )
		{
			try
			{
				if ( reader != null )
					reader.close( );
				// The writer is finished rather than closed, which completes its output to the
				// archive.
				if ( writer != null )
					writer.finish( );

				reader = null;
				writer = null;
				// Reached only if closing the reader and finishing the writer both succeed.
				LinkedDataModelCacheServer.getInstance( ).deregister(this.uniqueId);
				
			}
			catch ( Exception ex )
			{
				throw new DataException( ex.getLocalizedMessage( ), ex );
			}
		}
	}

	public IArchiveFile getArchive( )
	{
		return this.archiveFile;
	}

	/**
	 * On an IOException this returns null and leaves the field null, so a later call tries again.
	 */
	public IDocArchiveReader getArchiveReader( )
	{
		if ( this.reader != null )
			return this.reader;
		try
		{
			reader = new ArchiveReader( archiveFile );
		}
		catch ( IOException ex )
		{
			//ignore exceptions;
			return null;
		}
		return this.reader;
	}

	public IDocArchiveWriter getArchiveWriter( )
	{
		if ( this.writer != null )
			return this.writer;
		try
		{
			writer = new ArchiveWriter( archiveFile );
		}
		catch ( Exception ex )
		{
			//ignore exceptions
			return null;
		}
		return this.writer;
	}

	public Object getDataObject( String name, Class keyDataType, ClassLoader classLoader )
			throws DataException
	{
		Object temp;
		// First lookup runs without the lock; the same check is repeated under the lock because
		// another thread may have loaded the entry meanwhile.
		if ( this.dataObjectMap.containsKey( name ) )
		{
			Object o = dataObjectMap.get( name );
			if ( !(o instanceof SoftReference) )
				return dataObjectMap.get( name );
			temp = ( (SoftReference) o ).get( );
			if( temp != null )
				return temp;
		}
		// Without an opened reader nothing can be loaded and null is returned.
		if ( reader != null )
		{
			try
			{
				synchronized ( this.dataObjectMap )
				{
					if ( this.dataObjectMap.containsKey( name ) )
					{
						Object o = dataObjectMap.get( name );
						if ( !( o instanceof SoftReference ) )
							return dataObjectMap.get( name );
						temp = ( (SoftReference) o ).get( );
						if ( temp != null )
							return temp;
					}
					String streamName;
					Object result;
					// A stream at this path holds a count followed by that many strings, each
					// mapped to its position; for count 3 and strings x, y, z the result is {x=0,
					// y=1, z=2}.
					streamName = "/DataEngine/" + name;
					if ( this.reader.exists( streamName ) )
					{
						result = null;
						Map tempMap = new HashMap();
						result = tempMap;
						DataInputStream stream = new DataInputStream( this
								.reader.getStream( streamName ) );
						int count = IOUtil.readInt( stream );
						for ( int i = 0; i < count; i++ )
							tempMap.put( IOUtil.readString( stream ), i );
						stream.close( );
						this.dataObjectMap.put( name, new SoftReference(
								result ) );						
						return result;
					}

					// Names of the form dataSet|$|column are split on the literal separator, for
					// example "sales|$|region" into "sales" and "region", selecting that column's
					// index folder.
					String[] dsNameColName = name.split("\\Q|$|\\E");
					if ( dsNameColName.length == 2 )
					{
						streamName = "/DataEngine/DataSets/" + dsNameColName[0]
								+ "/Index/" + dsNameColName[1] + "/";
						if ( !this.reader.listStreams( streamName ).isEmpty( ))
						{
							// Index kinds are tried in this order: string index with value stream,
							// number index, then B-tree index.
							if(this.reader.exists( streamName + "index" ) && this.reader.exists( streamName + "value" ))
							{
								result = new DataSetInMemoryStringIndex( this.reader.getInputStream( streamName
										+ "index"),
										this.reader.getInputStream( streamName
												+ "value"));
								this.dataObjectMap.put( name, new SoftReference(
										result ) );
								return result;
								
							}
							else if( reader.exists( streamName + "numberIndex" ) )
							{
								result = new DataSetNumberIndex( this.reader.getInputStream( streamName
										+ "numberIndex")
										);
								this.dataObjectMap.put( name, new SoftReference(
										result ) );
								return result;
							}
							else if ( reader.exists( streamName + "btreeIndex" ) )
							{
								// 130 identifies the cache version stream
								String versionStreamPath = DataEngineContext.getPath( null, null, DataEngineContext.QUERY_ID_BASED_VERSIONING_STREAM );
								// The version is read from a map keyed by the data set path and
								// stays 0 when the version stream is absent.
								int version = 0;
								if ( this.reader.exists( versionStreamPath ))
								{
									DataInputStream is = new DataInputStream( this.reader.getStream( versionStreamPath )  );
									version = ( (Integer) IOUtil.readMap( is ).get( "DataEngine/DataSets/" + dsNameColName[0] ) ).intValue( );
									is.close( );
								}								
								else
									version = 0;
								result = new BTreeIndex( streamName
										+ "btreeIndex", reader, keyDataType, classLoader, version );
								this.dataObjectMap.put( name,
										new SoftReference( result ) );
								return result;
							}
						}
					}
					// Names matching neither form, or a folder with none of the known index
					// streams, yield null and are not cached.
					return null;
				}
			}
			catch ( IOException ex )
			{
				throw new DataException( ex.getLocalizedMessage( ),ex );
			}
		}
		else
			return null;
	}
	
	public Map<String, StringTable> getStringTable( String dataSetName, IResultClass rclass)
			throws DataException
	{
		Map<String, StringTable> result = new HashMap<String, StringTable>();
		// Field metadata is 1-based, hence i + 1; only String columns marked compressed are read.
		for ( int i = 0; i < rclass.getFieldCount( ); i++ )
		{
			if ( rclass.getFieldMetaData( i + 1 ).getDataType( ) == String.class
					&& rclass.isCompressedColumn( i + 1 ) )
			{
				try
				{   
					InputStream inputStream = reader.getInputStream( "/DataEngine/DataSets/"
									+ dataSetName
									+ "/StringTable/"
									+ rclass.getFieldName( i + 1 ) );
					if ( inputStream != null )
					{
						StringTable stringTable = new StringTable( );
						stringTable.loadFrom( inputStream );
						result.put( rclass.getFieldName( i + 1 ), stringTable );
					}
				}
				catch ( FileNotFoundException fe )
				{
					// A column whose string table stream is missing is skipped and has no entry in
					// the returned map.
					continue;
				}
				catch ( IOException e )
				{
					throw new DataException( e.getLocalizedMessage( ),e);
				}
			}
		}
		return result;
	}

	
	/**
	 * The id assigned at construction, unique among instances created in this process.
	 */
	public String getUniqueId( ) throws DataException
	{
		return this.uniqueId;
	}
}
