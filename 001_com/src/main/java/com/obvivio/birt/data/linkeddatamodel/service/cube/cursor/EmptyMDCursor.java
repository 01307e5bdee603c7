/*
 * Implements ICubeCursor as a cube with no edges, no pages and no values, while keeping the script
 * scope passed to its constructor for getScope. Both edge collections are the shared immutable
 * empty list, and every value accessor returns null, false or zero. Name, id, close and
 * synchronizePages do nothing. Unlike AbstractMDCursor it stores no name, and clone returns null
 * instead of throwing.
 */
package com.obvivio.birt.data.linkeddatamodel.service.cube.cursor;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.olap.OLAPException;
import javax.olap.cursor.Blob;
import javax.olap.cursor.Clob;
import javax.olap.cursor.Date;
import javax.olap.cursor.RowDataMetaData;
import javax.olap.cursor.Time;
import javax.olap.cursor.Timestamp;

import org.eclipse.birt.data.engine.olap.api.ICubeCursor;
import org.mozilla.javascript.Scriptable;

/**
 * EmptyMDCursor
 *
 */
public class EmptyMDCursor implements ICubeCursor {
    /**
     * The only state: set once in the constructor and returned unchanged by getScope; the
     * constructor does not reject null.
     */
    private Scriptable scope;

    /**
     * constructor
     * @param scope
     */
    public EmptyMDCursor(Scriptable scope) {
        this.scope = scope;
    }
    
    /**
     * Returns null rather than a copy, so callers that clone this cursor must handle a null
     * result.
     */
    public Object clone( )
	{
		return null;
	}

    
    /**
     * Collections.EMPTY_LIST is shared and immutable, so a caller that tries to add an edge gets
     * UnsupportedOperationException and cannot change this cursor.
     */
    public List getOrdinateEdge() throws OLAPException {
        return Collections.EMPTY_LIST;
    }

    
    /**
     * The page edge is the same shared empty list, so iterating it visits nothing.
     */
    public Collection getPageEdge() throws OLAPException {
        return Collections.EMPTY_LIST;
    }

    
    /**
     * There are no pages, so there is nothing to synchronize.
     */
    public void synchronizePages() throws OLAPException {
    }    

    /**
     * Every accessor below returns null for objects and false or 0 for primitives whatever column
     * index or name is given, so an unknown column never raises an error.
     */
    public InputStream getAsciiStream(int columnIndex) throws OLAPException {
		return null;
	}

	public InputStream getAsciiStream(String columnName) throws OLAPException {
		return null;
	}

	public BigDecimal getBigDecimal(int columnIndex) throws OLAPException {
		return null;
	}

	public BigDecimal getBigDecimal(String columnName) throws OLAPException {
		return null;
	}

	public InputStream getBinaryStream(int columnIndex) throws OLAPException {
		return null;
	}

	public InputStream getBinaryStream(String columnName) throws OLAPException {
		return null;
	}

	public Blob getBlob(int columnIndex) throws OLAPException {
		return null;
	}

	public Blob getBlob(String columnName) throws OLAPException {
		return null;
	}

	public boolean getBoolean(int columnIndex) throws OLAPException {
		return false;
	}

	public boolean getBoolean(String columnName) throws OLAPException {
		return false;
	}

	public byte getByte(int columnIndex) throws OLAPException {
		return 0;
	}

	public byte getByte(String columnName) throws OLAPException {
		return 0;
	}

	public byte[] getBytes(int columnIndex) throws OLAPException {
		return null;
	}
	
	public byte[] getBytes(String columnName) throws OLAPException {
		return null;
	}
	
	public Reader getCharacterStream(int columnIndex) throws OLAPException {
		return null;
	}
	
	public Reader getCharacterStream(String columnName) throws OLAPException {
		return null;

	}
	
	public Clob getClob(int columnIndex) throws OLAPException {
		return null;

	}
	
	public Clob getClob(String columnName) throws OLAPException {
		return null;
	
	}
	
	public Date getDate(int columnIndex) throws OLAPException {
		return null;

	}
	
	public Date getDate(String columnName) throws OLAPException {
		return null;
	
	}

	public Date getDate(int columnIndex, Calendar cal) throws OLAPException {
		return null;
	
	}

	public Date getDate(String columnName, Calendar cal) throws OLAPException {
		return null;
	
	}

	/**
	 * Nothing is held that needs releasing, and close has no effect however often it is called.
	 */
	public void close() throws OLAPException {
		
	
	}

	/**
	 * No metadata is offered, so column counts cannot be read from this cursor.
	 */
	public RowDataMetaData getMetaData() throws OLAPException {
		return null;
	}

	public double getDouble(int columnIndex) throws OLAPException {
		return 0;
	}

	public double getDouble(String columnName) throws OLAPException {
		return 0;
	}

	public float getFloat(int columnIndex) throws OLAPException {
		return 0;
	}

	public float getFloat(String columnName) throws OLAPException {
		return 0;
	}

	public int getInt(int columnIndex) throws OLAPException {
		return 0;
	}

	public int getInt(String columnName) throws OLAPException {
		return 0;
	}

	public long getLong(int columnIndex) throws OLAPException {
		return 0;
	}

	public long getLong(String columnName) throws OLAPException {
		return 0;
	}

	public Object getObject(int columnIndex) throws OLAPException {
		return null;
	}

	public Object getObject(String columnName) throws OLAPException {
		return null;
	}

	public Object getObject(int columnIndex, Map map) throws OLAPException {
		return null;
	}

	public Object getObject(String columnName, Map map) throws OLAPException {
		return null;
	}

	public short getShort(int columnIndex) throws OLAPException {
		return 0;
	}

	public short getShort(String columnName) throws OLAPException {
		return 0;
	}

	public String getString(int columnIndex) throws OLAPException {
		return null;
	}

	public String getString(String columnName) throws OLAPException {
		return null;
	}

	public Time getTime(int columnIndex) throws OLAPException {
		return null;
	}

	public Time getTime(String columnName) throws OLAPException {
		return null;
	}

	public Time getTime(int columnIndex, Calendar cal) throws OLAPException {
		return null;
	}

	public Time getTime(String columnName, Calendar cal) throws OLAPException {
		return null;
	}

	public Timestamp getTimestamp(int columnIndex) throws OLAPException {
		return null;
	}

	public Timestamp getTimestamp(String columnName) throws OLAPException {
		return null;
	}

	public Timestamp getTimestamp(int columnIndex, Calendar cal)
			throws OLAPException {
		return null;
	}

	public Timestamp getTimestamp(String columnName, Calendar cal)
			throws OLAPException {
		return null;
	}

	
	/**
	 * Name and id are not stored: getName and getId return null, and the setters discard their
	 * argument.
	 */
	public String getName() throws OLAPException {
		return null;
	}

	
	public void setName(String value) throws OLAPException {		
		
	}

	
	public String getId() throws OLAPException 
	{
		return null;
	}

	
	public void setId(String value) throws OLAPException 
	{
		
		
	}

    /**
     * Returns the scope given at construction, the only value this empty cursor carries.
     */
    public Scriptable getScope() {
        return scope;
    }


}
