package com.obvivio.birt.data.linkeddatamodel.service.tabular.script;

import com.obvivio.birt.data.linkeddatamodel.service.tabular.ILinkedDataResult;
import com.obvivio.birt.data.linkeddatamodel.service.util.LinkedDataSetColumnUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.data.engine.core.DataException;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Script object for one date column. It starts with a single attribute (e.g. Date1/MONTH) and can
 * take more attributes of the same column through add.
 */
public class JSDateColumnObject
		extends ScriptableObject
{
	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger( JSDateColumnObject.class.getName( ) );

	private ILinkedDataResult rs;

	// The column name, e.g., Date1
	private String column;

	// Record the field the object get the value, e.g., the field month.
	// Key is the attribute of the column Date1, e.g., Month.
	// Value contains the full date column name, e.g., Date1/MONTH
	private HashMap<String, String> fieldMap;

	private String singleAttribute;

	public JSDateColumnObject( String columnName, String attribute,
			ILinkedDataResult result )
	{
		rs = result;
		// Builds the full name, e.g. ("Date1", "month") gives "Date1/MONTH".
		singleAttribute = LinkedDataSetColumnUtil.getDateColumnName( columnName, attribute );
	}

	/**
	 * Returns false if the attribute is already recorded and true if it was added. Keys are
	 * compared exactly as given.
	 */
	public boolean add( String attribute )
	{
		if ( fieldMap == null )
		{
			// Extract field name and record it.
			String[] colAttr = LinkedDataSetColumnUtil.extractDateColumnName( singleAttribute );
			// On the first add, the single attribute is split back, e.g. "Date1/MONTH" gives
			// column "Date1" and key "MONTH", so the first attribute stays reachable by name.
			column = colAttr[0];
			fieldMap = new HashMap<String, String>( );
			fieldMap.put( colAttr[1], singleAttribute );
		}

		if ( fieldMap.containsKey( attribute ) )
		{
			return false;
		}

		fieldMap.put( attribute,
				LinkedDataSetColumnUtil.getDateColumnName( column, attribute ) );
		return true;
	}

	@Override
	public String getClassName( )
	{
		return "JSLinkedDataSetDateObject";
	}

	@Override
	public Object getDefaultValue( Class<?> hint )
	{
		return getKeyValue( );
	}

	private Object getKeyValue( )
	{
		try
		{
			// column is set only by add, so before any add the default value is the single
			// attribute's column.
			if ( column == null )
			{
				// If only call row[columnname], use the actual column name.
				return rs.getColumnValue( singleAttribute );
			}
			// After an add, the default value is read from the base column, e.g. "Date1".
			return rs.getColumnValue( column );
		}
		catch ( DataException e )
		{
			logger.logp( Level.SEVERE,
					JSDateColumnObject.class.getName( ),
					"getKeyValue",
					e.getLocalizedMessage( ),
					e );
			// Rethrown as a script runtime error, so the evaluation fails instead of getting a
			// value.
			throw Context.reportRuntimeError( e.getLocalizedMessage( ) );
		}
	}

	@Override
	public Object get( String name, Scriptable start )
	{
		try
		{
			if ( fieldMap == null )
			{
				// No further attribute added, read the single date column.
				return rs.getColumnValue( singleAttribute );
			}
			else
			{
				// Once attributes are recorded, any other name is a script error rather than
				// undefined.
				if ( !fieldMap.containsKey( name ) )
				{
					logger.logp( Level.SEVERE,
							JSDateColumnObject.class.getName( ),
							"get",
							"Dataset result does not have column: " + name );
					throw Context.reportRuntimeError( "Dataset result does not have column: "
							+ name );
				}
				return rs.getColumnValue( fieldMap.get( name ) );
			}
		}
		catch ( DataException e )
		{
			logger.logp( Level.SEVERE,
					JSDateColumnObject.class.getName( ),
					"get",
					e.getLocalizedMessage( ),
					e );
			throw Context.reportRuntimeError( e.getLocalizedMessage( ) );
		}
	}
}
