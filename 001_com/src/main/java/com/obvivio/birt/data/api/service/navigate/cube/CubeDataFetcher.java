/*
 * Loads cubes by name from a document archive reader and caches each one as a CubeData, so
 * repeated requests for one name reuse the same loaded cube. Every loaded cube is also kept in a
 * list so that release can close them all when the caller is done.
 */
package com.obvivio.birt.data.api.service.navigate.cube;

import com.obvivio.birt.data.impl.service.navigate.cube.CubeData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.birt.core.archive.IDocArchiveReader;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.StopSign;
import org.eclipse.birt.data.engine.olap.data.api.CubeQueryExecutorHelper;
import org.eclipse.birt.data.engine.olap.data.api.cube.ICube;
import org.eclipse.birt.data.engine.olap.data.document.CubeRADocumentManagerFactory;
import org.eclipse.birt.data.engine.olap.data.document.IDocumentManager;

/**
 * Fetch cube data from doc archive.
 *
 */
public class CubeDataFetcher {

	private IDocArchiveReader reader;
	/**
	 * This cache is keyed by cube name. An entry is put in only after the load succeeds, so a
	 * failed load leaves nothing cached and the next call tries again.
	 */
	private HashMap<String, CubeData> cubeMetaMap;
	private List<ICube> cubeList;

	public CubeDataFetcher( IDocArchiveReader reader ) {
		this.reader = reader;
		cubeList = new ArrayList<ICube>( );
		cubeMetaMap = new HashMap<String, CubeData>( );
	}

	public ICubeData getCubeData( String cubeName ) throws DataException,
			IOException {
		if ( cubeMetaMap.containsKey( cubeName ) ) {
			return cubeMetaMap.get( cubeName );
		} else {
			IDocumentManager documentManager = CubeRADocumentManagerFactory.createRADocumentManager( cubeName, reader );

			// The load gets a fresh StopSign that no other code holds, so it cannot be stopped
			// from outside.
			ICube cube = CubeQueryExecutorHelper.loadCube( cubeName,
					documentManager, new StopSign( ) );
			cubeList.add( cube );
			CubeData data = new CubeData( cubeName, cube );
			cubeMetaMap.put( cubeName, data );
			return data;
		}
	}

	/**
	 * Closes every cube loaded so far, catching and ignoring a failure on one cube so the rest are
	 * still closed. Neither the list nor the cache is cleared here.
	 */
	public void release( ) throws IOException {
		for ( int i = 0; i < cubeList.size( ); i++ ) {
			ICube cube = cubeList.get( i );
			try {
				cube.close( );
			} catch (Exception ex ) {
				
			}
		}
	}
}
