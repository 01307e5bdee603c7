/*
 * Holds a named ACL set plus an optional ACL script expression. The ACLs are given either as
 * names, resolved later against a shared name-to-id map, or as ids ready to use.
 */
package com.obvivio.birt.data.impl.datamart;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.data.engine.api.IScriptExpression;

public abstract class ACLHolder {

	private List<String> acls;
	private String name;
	private List<Integer> indexedACLs;
	private Map<String, Integer> indexedAllACLs;
	private IScriptExpression scriptExpr;
	
	public ACLHolder( String name, List<String> acls,
			Map<String, Integer> indexedAllACLs )
	{
		this.acls = acls;
		this.name = name;
		this.indexedAllACLs = indexedAllACLs;
	}

	public ACLHolder( List<Integer> indexedACLs, String name )
	{
		this.indexedACLs = indexedACLs;
		this.name = name;
	}

	/**
	 * Resolves the names to ids on the first call and caches the result. A name missing from the
	 * map adds null: ["A","B"] with {A=1} gives [1, null].
	 */
	public List<Integer> getACLs( )
	{
		if ( indexedACLs != null )
			return indexedACLs;
		indexedACLs = new ArrayList<Integer>( );
		for ( String acl : acls )
		{
			indexedACLs.add( indexedAllACLs.get( acl ) );
		}
		return indexedACLs;
	}

	public String getName( )
	{
		return name;
	}

	public void setACLExpression( IScriptExpression expr )
	{
		this.scriptExpr = expr;
	}

	public IScriptExpression getACLExpression( )
	{
		return this.scriptExpr;
	}

}
