/*
 * Presents two archive readers as one, checking the document reader before the data mart reader. A
 * lookup succeeds if either reader has the stream, and the document's copy is preferred when both
 * do, while listings join both readers' names. Either reader may be null and is then skipped; the
 * combined reader itself has no name and does no locking or opening.
 */
package com.obvivio.birt.data.impl.datamart;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.core.archive.IDocArchiveReader;
import org.eclipse.birt.core.archive.RAInputStream;

/**
 * Archive reader that looks up streams in the document reader first and then
 * in the data mart reader.
 */

public class CombinedDocReader implements IDocArchiveReader
{

	private IDocArchiveReader documentReader;
	private IDocArchiveReader dataMartReader;
	
	/**
	 * 
	 * @param documentReader
	 * @param dataMartReader
	 */
	public CombinedDocReader( IDocArchiveReader documentReader, IDocArchiveReader dataMartReader)
	{
		this.documentReader = documentReader;
		this.dataMartReader = dataMartReader;
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.birt.core.archive.IDocArchiveReader#close()
	 */
	public void close( ) throws IOException
	{
		// Closes both readers, so once wrapped they are owned by this object.
		if ( this.documentReader != null )
		{
			this.documentReader.close( );
		}
		if( this.dataMartReader != null )
		{
			this.dataMartReader.close( );
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.birt.core.archive.IDocArchiveReader#exists(java.lang.String)
	 */
	public boolean exists( String name )
	{
		if ( this.documentReader != null && this.documentReader.exists( name ) )
		{
			return true;
		}
		if ( this.dataMartReader != null && this.dataMartReader.exists( name ) )
		{
			return true;
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.birt.core.archive.IDocArchiveReader#getInputStream(java.lang.String)
	 */
	public RAInputStream getInputStream( String name ) throws IOException
	{
		// A stream found in both readers is served from the document reader; a name found in
		// neither yields null rather than an exception.
		if ( this.documentReader != null && this.documentReader.exists( name ) )
		{
			return this.documentReader.getInputStream( name );
		}
		if( this.dataMartReader != null && this.dataMartReader.exists( name ) )
		{
			return this.dataMartReader.getInputStream( name );
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.birt.core.archive.IDocArchiveReader#getName()
	 */
	public String getName( )
	{
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.birt.core.archive.IDocArchiveReader#getStream(java.lang.String)
	 */
	public RAInputStream getStream( String name ) throws IOException
	{
		return getInputStream( name );
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.birt.core.archive.IDocArchiveReader#listAllStreams()
	 */
	public List listAllStreams( ) throws IOException
	{
		// Names are joined without removing duplicates, so a stream present in both readers
		// appears twice; listStreams below does the same with the filter.
		List streams = new ArrayList( );
		if ( this.documentReader != null )
		{
			streams.addAll( this.documentReader.listAllStreams( ) );
		}
		if ( this.dataMartReader != null )
		{
			streams.addAll( this.dataMartReader.listAllStreams( ) );
		}
		return streams;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.birt.core.archive.IDocArchiveReader#listStreams(java.lang.String)
	 */
	public List listStreams( String filter ) throws IOException
	{
		List streams = new ArrayList( );
		if ( this.documentReader != null )
		{
			streams.addAll( this.documentReader.listStreams( filter ) );
		}
		if ( this.dataMartReader != null )
		{
			streams.addAll( this.dataMartReader.listStreams( filter ) );
		}
		return streams;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.birt.core.archive.IDocArchiveReader#lock(java.lang.String)
	 */
	public Object lock( String stream ) throws IOException
	{
		// Locking does nothing here: null is returned, and unlock ignores its token.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.birt.core.archive.IDocArchiveReader#open()
	 */
	public void open( ) throws IOException
	{
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.birt.core.archive.IDocArchiveReader#unlock(java.lang.Object)
	 */
	public void unlock( Object lockedToken )
	{

	}

	/**
	 * Accessors for the underlying readers, for reaching streams held by only one of them.
	 */
	public IDocArchiveReader  getDataMartReader( )
	{
		return this.dataMartReader;
	}
	
	public IDocArchiveReader getDocReader( )
	{
		return this.documentReader;
	}
	
	
}
