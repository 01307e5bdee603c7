/*
 * Wraps one dimension column of a cube cursor row as a Rhino script object, so a script reads the
 * level's key value by default conversion and attribute values as named properties. It starts with
 * one attribute and its cursor; the first add() turns it into a map from attribute name to cursor,
 * with that first pair as the first entry. Every read asks the matching DimensionCursor for its
 * current member, so values follow wherever the cursors are positioned.
 */
package com.obvivio.birt.data.linkeddatamodel.service.cube.script;

import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.olap.OLAPException;
import javax.olap.cursor.DimensionCursor;

import org.eclipse.birt.data.engine.olap.util.OlapExpressionUtil;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class JSDimensionColumn extends ScriptableObject
{
	private static final Logger logger = Logger.getLogger( JSDimensionColumn.class.getName( ) );

	
	private static final long serialVersionUID = 1L;
	private String level;
	/**
	 * Null until the first add(); from then on attribute is null and every attribute lookup goes
	 * through this map.
	 */
	private LinkedHashMap<String, DimensionCursor> dimMap;
	private String attribute;
	
	/**
	 * Still used for the key value after add(), so getDefaultValue keeps reading from the first
	 * cursor given.
	 */
	private DimensionCursor dimCursor;
	
	public JSDimensionColumn( String level, String attribute, DimensionCursor dimensionCursor)
	{
		this.level = level;
		this.dimCursor = dimensionCursor;
		this.attribute = attribute;
	}
	
	public void add(String attribute, DimensionCursor dimensionCursor)
	{
		if(dimMap == null)
		{
			dimMap = new LinkedHashMap<String, DimensionCursor>();
			dimMap.put(this.attribute, this.dimCursor);
			this.attribute = null;
		}
		dimMap.put( attribute, dimensionCursor);
	}

	@Override
	public String getClassName( )
	{
		return "JSLinkedDataSetDimensionColumn";
	}
	
	@Override
	public Object getDefaultValue( Class<?> hint )
	{
		return this.getKeyValue( );
	}
	
	
	/**
	 * Returns null when the cursor throws OLAPException, so the default value of such a column is
	 * null.
	 */
	private Object getKeyValue( )
	{
		try
		{
			return this.dimCursor.getObject( level );
		}
		catch ( OLAPException e )
		{
		}
		return null;
	}
	
	@Override
	public Object get( String name, Scriptable start )
	{
		try
		{
			if(attribute != null && attribute.equals( name ))
				return dimCursor.getObject( OlapExpressionUtil.getAttributeColumnName( level, attribute ) ); 
			// Map keys are matched against the upper-cased property name; NOT_FOUND makes Rhino
			// treat an unknown name as undefined.
			if(dimMap == null || !dimMap.containsKey( name.toUpperCase( ) ))
				return NOT_FOUND;
			return dimMap.get( name.toUpperCase( ) ).getObject( OlapExpressionUtil.getAttributeColumnName( level, name) );
		}
		catch ( OLAPException e )
		{
			// The failure is logged with its cause and rethrown as a script runtime error that
			// names the level and property.
			logger.log(Level.SEVERE, "Cannot get dataSetRow[" + level + "][" + name + "]", e);
			throw Context.reportRuntimeError( "Cannot get dataSetRow[" + level + "][" + name + "], because: " + e.getLocalizedMessage( ) );
		}
	}
}
