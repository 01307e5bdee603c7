/*
 * Holds a string operator name and an OdaOperator object as one model-tree node. equals and
 * hashCode compare both fields and accept nulls. getChildren exposes the OdaOperator as this
 * node's single child when it is set.
 */
package com.obvivio.birt.data.api.queryplan.model;

import java.util.ArrayList;
import java.util.List;

public class Operator implements IModelNode
{

	private String birtOperator;
	private OdaOperator odaOperator;

	public String getBirtOperator( )
	{
		return birtOperator;
	}

	public void setBirtOperator( String birtOperator )
	{
		this.birtOperator = birtOperator;
	}

	public OdaOperator getOdaOperator( )
	{
		return odaOperator;
	}

	public void setOdaOperator( OdaOperator odaOperator )
	{
		this.odaOperator = odaOperator;
	}

	@Override
	public int hashCode( )
	{
		final int prime = 31;
		int result = 1;
		// This uses the same 31-based scheme over both fields, so it stays consistent with equals
		// only while OdaOperator's own hashCode agrees with its equals.
		result = prime
				* result
				+ ( ( birtOperator == null ) ? 0 : birtOperator.hashCode( ) );
		result = prime * result
				+ ( ( odaOperator == null ) ? 0 : odaOperator.hashCode( ) );
		return result;
	}

	@Override
	public boolean equals( Object obj )
	{
		if ( this == obj )
			return true;
		if ( obj == null )
			return false;
		// The exact class is compared rather than using instanceof, so a subclass instance never
		// equals an Operator even when the fields are identical.
		if ( getClass( ) != obj.getClass( ) )
			return false;
		Operator other = (Operator) obj;
		if ( birtOperator == null )
		{
			if ( other.birtOperator != null )
				return false;
		}
		else if ( !birtOperator.equals( other.birtOperator ) )
			return false;
		if ( odaOperator == null )
		{
			if ( other.odaOperator != null )
				return false;
		}
		else if ( !odaOperator.equals( other.odaOperator ) )
			return false;
		return true;
	}

	@Override
	public IModelNode[] getChildren( )
	{
		List<IModelNode> children = new ArrayList<IModelNode>( );
		// A null OdaOperator gives an empty array rather than a null element; for example, a
		// freshly constructed Operator has zero children.
		if ( getOdaOperator( ) != null )
		{
			children.add( getOdaOperator( ) );
		}
		return children.toArray(new IModelNode[0]);
	}
}
