package com.obvivio.birt.data.linkeddatamodel.service.tabular.script;

import com.obvivio.birt.data.linkeddatamodel.service.tabular.ILinkedDataResult;
import com.obvivio.birt.data.linkeddatamodel.service.util.LinkedDataSetColumnUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.core.script.JavascriptEvalUtil;
import org.eclipse.birt.data.engine.core.DataException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Javascript object of a linked data set row. "row" object has been
 * given linked meanings.
 */
public class JSLinkedDataSetRow extends ScriptableObject
{
	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger( JSLinkedDataSetRow.class.getName( ) );

	public static final String ROW_POSITION = "_rowPosition";

	private ILinkedDataResult rs;
	
	/**
	 * Date column objects by field name. While this is null, every field is read from the result.
	 */
	private HashMap<String, JSDateColumnObject> attributeCols;

	/**
	 * Constructor of <code>JSLinkedDataSetRow</code>, binds this Javascript object to provided ILinkedDataResult.
	 * 
	 * @param result provided result
	 * @throws DataException 
	 */
	public JSLinkedDataSetRow( ILinkedDataResult result ) throws DataException
	{
		this.rs = result;
	}
	
	/**
	 * Makes dataSetRow[column][attribute] read the date column of the result named e.g.
	 * "Date1/MONTH".
	 */
	public void addDateColumn( String name )
	{
		String[] colAttr = LinkedDataSetColumnUtil.extractDateColumnName( name );
		if ( attributeCols == null )
			attributeCols = new HashMap<String, JSDateColumnObject>( );
		if ( attributeCols.containsKey( colAttr[0] ) )
			attributeCols.get( colAttr[0] ).add( colAttr[1] );
		else
			attributeCols.put( colAttr[0], new JSDateColumnObject( colAttr[0], colAttr[1], rs ) );
	}

	private boolean isDateColumnObject( String field )
	{
		if ( attributeCols != null && attributeCols.containsKey( field ) )
		{
			return true;
		}
		return false;
	}
	
	private Object getDateColumnObject( String field, Scriptable scope )
	{
		return attributeCols.get( field );
	}

	/**
	 * Returns the name of JavaScript class. This method overwrites the getClassName method of <code>ScriptableObject</code>.
	 * @return a String of "LinkedDataSetRow"
	 */
	public String getClassName( )
	{
		return "LinkedDataSetRow";
	}

	/**
	 * The method overrides the <code>get</code> method of <code>ScriptableObject</code>. When user invokes "row[<fieldName>]" in Javascript, it returns the value of the field from dataset through ResultSet.
	 */
	public Object get( String field, Scriptable scope )
	{
		// Checked before any column lookup, so a column named "_rowPosition" cannot be read
		// through this object.
		if( field.equals( ROW_POSITION ))
			return rs.getRowIndex( );
		
		if( isDateColumnObject( field ) )
		{
			return getDateColumnObject( field, scope );
		}
		
		try
		{
			Object value = rs.getColumnValue( field );
			// Result values are converted to JavaScript values before the script sees them.
			return JavascriptEvalUtil.convertToJavascriptValue( value, scope );
		}
		catch ( DataException e )
		{
			// A failed column read is only logged as a warning and yields null. No script error is
			// raised.
			logger.logp( Level.WARNING, JSLinkedDataSetRow.class.getName( ), "get", e.getMessage( ), e );
			return null;
		}
	}

	/**
	 * The method overrides the <code>has</code> method of <code>ScriptableObject</code>.
	 */
	public boolean has( int index, Scriptable start )
	{
		// Every index from 0 up to and including the column count is reported as present.
		if ( index >= 0 && index <= rs.getColumnCount( ) )
		{
			return true;
		}
		else
		{
			return super.has( index, start );
		}
	}

	/**
	 * The method overrides the <code>has</code> method of <code>ScriptableObject</code>.
	 * It returns true for the row position and for columns of the result.
	 */
	public boolean has( String name, Scriptable start )
	{

		// True for the row position and for any result column. Other names fall back to the
		// object's own properties.
		if ( name.equals( ROW_POSITION ) )
		{
			return true;
		}
		if( rs.hasColumn( name ) )
		{
			return true;
		}
		else
		{
			return super.has( name, start );
		}
	}
}
