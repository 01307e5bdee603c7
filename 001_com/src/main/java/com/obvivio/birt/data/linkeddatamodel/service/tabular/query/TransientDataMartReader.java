/*
 * Presents the streams of one named data mart stored inside a larger document archive as a
 * separate read-only archive reader. Paths are rewritten with a fixed prefix and passed to the
 * wrapped reader. This view does nothing on open, and close, lock and unlock all throw
 * UnsupportedOperationException.
 */
package com.obvivio.birt.data.linkeddatamodel.service.tabular.query;

import java.io.IOException;
import java.util.List;

import org.eclipse.birt.core.archive.IDocArchiveReader;
import org.eclipse.birt.core.archive.RAInputStream;

/**
 * Read-only view of one data mart inside another archive. exists, getInputStream, getStream and
 * listStreams prefix the path, while getName and listAllStreams pass it through unchanged.
 */
public class TransientDataMartReader implements IDocArchiveReader
{

	private String datamartName;
	private String prefix;
	private IDocArchiveReader proto;

	public TransientDataMartReader( IDocArchiveReader reader,
			String datamartName )
	{
		this.datamartName = datamartName;
		// Paths are joined by plain concatenation, so a mart named sales and the path /x resolve
		// to /datamart/sales/x; callers are expected to pass paths that begin with a slash.
		this.prefix = "/datamart/" + this.datamartName;
		this.proto = reader;
	}

	@Override
	public boolean exists( String streamPath )
	{
		return proto.exists( prefix + streamPath );
	}

	@Override
	public RAInputStream getInputStream( String streamPath ) throws IOException
	{
		return proto.getInputStream( prefix + streamPath );
	}

	@Override
	public String getName( )
	{
		return proto.getName( );
	}

	/**
	 * Nothing is opened here; the wrapped reader is used as given.
	 */
	@Override
	public void open( ) throws IOException
	{

	}

	@Override
	public RAInputStream getStream( String path ) throws IOException
	{
		return proto.getStream( prefix + path );
	}

	@Override
	public List<String> listStreams( String path ) throws IOException
	{
		return proto.listStreams( prefix + path );
	}

	@Override
	public List<String> listAllStreams( ) throws IOException
	{
		// Lists every stream of the whole wrapped archive, not only this mart's.
		return proto.listAllStreams( );
	}

	@Override
	public void close( ) throws IOException
	{
		throw new UnsupportedOperationException( );
	}

	@Override
	public Object lock( String path ) throws IOException
	{
		throw new UnsupportedOperationException( );
	}

	@Override
	public void unlock( Object lock )
	{
		throw new UnsupportedOperationException( );
	}

}
