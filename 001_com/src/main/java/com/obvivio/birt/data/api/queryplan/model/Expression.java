/*
 * Holds one expression of the query plan model as its script type and text, both null until set.
 * It has no child nodes, and equals compares both strings, so the same text under another script
 * type is a different expression.
 */
package com.obvivio.birt.data.api.queryplan.model;

import java.util.Objects;

/**
 * A BIRT expression: its script type and text.
 */
public class Expression implements IModelNode
{

	private String scriptType;
	private String value;

	public String getScriptType( )
	{
		return scriptType;
	}

	public void setScriptType( String scriptType )
	{
		this.scriptType = scriptType;
	}

	public String getValue( )
	{
		return value;
	}

	public void setValue( String value )
	{
		this.value = value;
	}

	@Override
	public int hashCode( )
	{
		return Objects.hash( scriptType, value );
	}

	@Override
	public boolean equals( Object obj )
	{
		if ( this == obj )
			return true;
		// Only an exact class match is equal, as in AggrFunction.
		if ( obj == null || getClass( ) != obj.getClass( ) )
			return false;
		Expression other = (Expression) obj;
		return Objects.equals( scriptType, other.scriptType )
				&& Objects.equals( value, other.value );
	}

	public IModelNode[] getChildren( )
	{
		return new IModelNode[0];
	}
}
