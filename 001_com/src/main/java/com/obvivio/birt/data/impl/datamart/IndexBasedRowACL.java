package com.obvivio.birt.data.impl.datamart;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.core.archive.RAInputStream;
import org.eclipse.birt.core.util.IOUtil;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;

/**
 * A reader support to read ACL id list by row index.
 * 
 * The index stream starts with the row count (4 bytes), followed by an
 * 8-byte offset into the ACL stream for each row. At each offset the ACL
 * stream holds the number of ACL ids (4 bytes) followed by the ids
 * (4 bytes each).
 */
public class IndexBasedRowACL implements IRowACL
{

	private RAInputStream index;
	private RAInputStream acls;
	private int size;

	/**
	 * Both streams keep a seek position that get moves, so calls on one instance must not run at
	 * the same time.
	 */
	public IndexBasedRowACL( StreamManager manager ) throws DataException
	{
		// 115: ACL index stream, 110: ACL stream
		this.index = manager.getInStream( DataEngineContext.ROW_SECURITY_STREAM_INDEX,
				StreamManager.ROOT_STREAM,
				StreamManager.SELF_SCOPE );
		this.acls = manager.getInStream( DataEngineContext.ROW_SECURITY_STREAM,
				StreamManager.ROOT_STREAM,
				StreamManager.SELF_SCOPE );
		try
		{
			// The row count is read once here; get does not check its index against it.
			this.size = IOUtil.readInt( index );
		}
		catch ( IOException e )
		{
			throw new DataException( e.getLocalizedMessage( ), e );
		}

	}

	public List<Integer> get( int index ) throws DataException
	{
		try
		{
			// Read the file offset for the given row index
			this.index.seek( ( 4 + index * 8 ) );
			long offset = this.index.readLong( );

			// Fetch acl id list from the specified offset
			this.acls.seek( offset );
			int aclSize = IOUtil.readInt( acls );
			List<Integer> list = new ArrayList<Integer>( );
			for ( int j = 0; j < aclSize; j++ )
			{
				list.add( IOUtil.readInt( acls ) );
			}
			return list;
		}
		catch ( IOException e )
		{
			throw new DataException( e.getLocalizedMessage( ), e );
		}

	}

	public int size( ) throws DataException
	{
		return size;
	}

	/**
	 * Each stream is closed once and then nulled, so a second close does nothing.
	 */
	public void close( ) throws DataException
	{
		try
		{
			if ( index != null )
			{
				index.close( );
				index = null;
			}
			if ( acls != null )
			{
				acls.close( );
				acls = null;
			}
		}
		catch ( IOException e )
		{
			throw new DataException( e.getLocalizedMessage( ), e );
		}
	}

}
