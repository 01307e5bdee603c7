/*
 * Provides results for a sub-cube query on top of parent LinkedDataSetMDQueryResults. The
 * constructor creates a child results object that shares the parent's prepared query, session,
 * context and app context but uses the sub scope. It gives that child the sub-cube definition and
 * builds its cursor at once. cancel and close do nothing, and getID returns null.
 */
package com.obvivio.birt.data.linkeddatamodel.service.cube.query;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.data.engine.api.IBaseQueryResults;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.olap.api.ICubeCursor;
import org.eclipse.birt.data.engine.olap.api.ICubeQueryResults;
import org.eclipse.birt.data.engine.olap.api.query.ISubCubeQueryDefinition;
import org.mozilla.javascript.Scriptable;

public class LinkedSubCubeQueryResults implements ICubeQueryResults {
	
	private ICubeCursor cubeCursor;
	private Scriptable subScope;
	private String name;
	private ScriptContext cx;
	private IBaseQueryResults results;
	private ISubCubeQueryDefinition subCubeQuery;
	
	public LinkedSubCubeQueryResults( ISubCubeQueryDefinition query, ICubeQueryResults parent,
			Scriptable scope , ScriptContext cx) throws DataException
	{
		this.subScope = scope;
		this.cx = cx;
		this.results = parent;
		this.subCubeQuery = query;
		// The cursor is built in the constructor, so query failures surface as a DataException at
		// construction.
		cubeCursor = getSubCubeCursor( );
	}
	
	private ICubeCursor getSubCubeCursor( ) throws DataException
	{
		// The parent must be a LinkedDataSetMDQueryResults. Because it is passed as the outer
		// results, the child positions its edges from the parent's current cursor.
		LinkedDataSetMDQueryResults rs = (LinkedDataSetMDQueryResults) this.results;
		LinkedDataSetMDQueryResults subresults = new LinkedDataSetMDQueryResults ( rs, rs.preparedQuery,
				rs.session, subScope, rs.dataMartScope, rs.context, rs.appContext );
		subresults.setSubCubeQueryDefinition( subCubeQuery );
		return subresults.getCubeCursor( );
	}
	
	public void cancel( ) {
		
	}

	
	public ICubeCursor getCubeCursor( ) throws DataException {
		return this.cubeCursor;
	}

	
	public void close( ) throws BirtException {
		
	}

	
	public String getID( ) {
		return null;
	}

	
	public void setName( String name ) {
		this.name = name;
	}

	
	public String getName( ) {
		return this.name;
	}

}
