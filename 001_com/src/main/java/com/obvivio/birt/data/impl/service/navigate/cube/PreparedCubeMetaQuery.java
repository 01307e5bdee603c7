/*
 * A prepared cube query that runs nothing. Both execute overloads return a new results object
 * whose only data is the cube metadata given to the constructor, and getCubeQueryDefinition
 * returns the stored definition unchanged.
 */
package com.obvivio.birt.data.impl.service.navigate.cube;

import com.obvivio.birt.data.api.service.navigate.ITableNavigator;
import com.obvivio.birt.data.api.service.navigate.cube.ICubeMeta;
import com.obvivio.birt.data.api.service.navigate.cube.ICubeResults;

import java.io.IOException;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IBaseQueryResults;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.olap.api.ICubeCursor;
import org.eclipse.birt.data.engine.olap.api.ICubeQueryResults;
import org.eclipse.birt.data.engine.olap.api.IPreparedCubeQuery;
import org.eclipse.birt.data.engine.olap.api.query.IBaseCubeQueryDefinition;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.mozilla.javascript.Scriptable;

public class PreparedCubeMetaQuery 
		implements 
			IPreparedCubeQuery
{
	/**
	 * Returned by every DummyCubeResults created here.
	 */
	private ICubeMeta meta;
	private ICubeQueryDefinition queryDefn;
	
	public PreparedCubeMetaQuery ( ICubeQueryDefinition cubeQueryDefinition, ICubeMeta cubeMeta )
	{
		meta = cubeMeta;
		queryDefn = cubeQueryDefinition;
	}

	/**
	 * The scope is not used; a new empty results object is returned on each call.
	 */
	public ICubeQueryResults execute( Scriptable scope ) throws DataException {
		return new DummyCubeResults( );
	}
	/**
	 * outerResults and scope are both ignored, as in the single-argument overload.
	 */
	public ICubeQueryResults execute( IBaseQueryResults outerResults, Scriptable scope ) throws DataException {
		return new DummyCubeResults( );
	}
	public IBaseCubeQueryDefinition getCubeQueryDefinition( ){
		return queryDefn;
	}
	/**
	 * Inner, non-static class, so getMeta can read the outer meta. getFactTable, getCubeCursor,
	 * getID and getName return null, while cancel, close and setName do nothing.
	 */
	private class DummyCubeResults implements ICubeResults {

		public ITableNavigator getFactTable( ) throws DataException, IOException {
			return null;
		}
		public ICubeMeta getMeta( ) throws DataException {
			return meta;
		}
		public void cancel( ) {}
		public ICubeCursor getCubeCursor( ) throws DataException {
			return null;
		}
		public void close( ) throws BirtException {}
		public String getID( ) {
			return null;
		}
		public String getName( ) {
			return null;
		}
		public void setName( String name ) {}
		
	}
}
