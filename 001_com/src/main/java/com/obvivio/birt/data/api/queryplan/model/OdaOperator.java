package com.obvivio.birt.data.api.queryplan.model;

import java.util.Objects;

/**
 * The ODA filter expression a filter was pushed down as.
 */
public class OdaOperator implements IModelNode
{

	/**
	 * Both fields take part in equality. The same exprId with negate flipped is unequal.
	 */
	private String exprId;
	private boolean negate;

	public String getExprId( )
	{
		return exprId;
	}

	public void setExprId( String exprId )
	{
		this.exprId = exprId;
	}

	public boolean isNegate( )
	{
		return negate;
	}

	public void setNegate( boolean negate )
	{
		this.negate = negate;
	}

	@Override
	public int hashCode( )
	{
		return Objects.hash( exprId, negate );
	}

	@Override
	public boolean equals( Object obj )
	{
		if ( this == obj )
			return true;
		// Only an exact class match is equal, as in AggrFunction.
		if ( obj == null || getClass( ) != obj.getClass( ) )
			return false;
		OdaOperator other = (OdaOperator) obj;
		return Objects.equals( exprId, other.exprId )
				&& negate == other.negate;
	}

	/**
	 * A leaf with no child nodes.
	 */
	public IModelNode[] getChildren( )
	{
		return new IModelNode[0];
	}
}
