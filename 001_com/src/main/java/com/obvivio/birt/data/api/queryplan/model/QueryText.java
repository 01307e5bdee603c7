package com.obvivio.birt.data.api.queryplan.model;

import java.util.Objects;

/**
 * The original query text of a data set and the text the driver finally ran.
 */
public class QueryText implements IModelNode
{

	/**
	 * Both texts take part in equality. The same original text with a different effective text is
	 * unequal.
	 */
	private String original;
	private String effective;

	public String getOriginal( )
	{
		return original;
	}

	public void setOriginal( String original )
	{
		this.original = original;
	}

	public String getEffective( )
	{
		return effective;
	}

	public void setEffective( String effective )
	{
		this.effective = effective;
	}

	@Override
	public int hashCode( )
	{
		return Objects.hash( original, effective );
	}

	@Override
	public boolean equals( Object obj )
	{
		if ( this == obj )
			return true;
		// Only an exact class match is equal, as in AggrFunction.
		if ( obj == null || getClass( ) != obj.getClass( ) )
			return false;
		QueryText other = (QueryText) obj;
		return Objects.equals( original, other.original )
				&& Objects.equals( effective, other.effective );
	}

	public IModelNode[] getChildren( )
	{
		return new IModelNode[0];
	}
}
