/*
 * Holds two function-name strings, birtFunction and odaFunction, as a leaf node of the query-plan
 * model tree. Equality and hashing use both strings, so two instances with the same pair,
 * including nulls, match as map or set keys.
 */
package com.obvivio.birt.data.api.queryplan.model;

public class AggrFunction implements IModelNode
{
	
	private String birtFunction;
	private String odaFunction;
	
	public String getBirtFunction( )
	{
		return birtFunction;
	}

	public void setBirtFunction( String birtFunction )
	{
		this.birtFunction = birtFunction;
	}

	public String getOdaFunction( )
	{
		return odaFunction;
	}

	public void setOdaFunction( String odaFunction )
	{
		this.odaFunction = odaFunction;
	}

	@Override
	public int hashCode( )
	{
		final int prime = 31;
		int result = 1;
		// This uses the usual 31-multiplier combination, and a null field adds 0, which agrees
		// with equals treating two nulls as equal.
		result = prime * result
				+ ( ( birtFunction == null ) ? 0 : birtFunction.hashCode( ) );
		result = prime * result
				+ ( ( odaFunction == null ) ? 0 : odaFunction.hashCode( ) );
		return result;
	}

	@Override
	public boolean equals( Object obj )
	{
		if ( this == obj )
			return true;
		if ( obj == null )
			return false;
		if ( getClass( ) != obj.getClass( ) )
			return false;
		AggrFunction other = (AggrFunction) obj;
		if ( birtFunction == null )
		{
			if ( other.birtFunction != null )
				return false;
		}
		else if ( !birtFunction.equals( other.birtFunction ) )
			return false;
		if ( odaFunction == null )
		{
			if ( other.odaFunction != null )
				return false;
		}
		else if ( !odaFunction.equals( other.odaFunction ) )
			return false;
		return true;
	}

	/**
	 * Always empty, so tree walks stop at this node.
	 */
	public IModelNode[] getChildren( )
	{
		return new IModelNode[0];
	}

}
