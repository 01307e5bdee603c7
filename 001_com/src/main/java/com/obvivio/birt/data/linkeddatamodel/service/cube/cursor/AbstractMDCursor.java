/*
 * Supplies a default for every method of the OLAP Cursor, RowDataAccessor and RowDataNavigation
 * interfaces, so concrete cube and dimension cursors override only what they support. The only
 * state it keeps is a name, written by setName and read by getName. Every navigation method
 * reports an empty, unpositioned cursor: moves return false, extent and position are 0, and the
 * before, after, first and last tests are false. Every value accessor returns null, false or zero
 * for any column, so an accessor a subclass does not override yields an empty value rather than an
 * error.
 */
package com.obvivio.birt.data.linkeddatamodel.service.cube.cursor;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collection;
import java.util.Map;

import javax.olap.OLAPException;
import javax.olap.cursor.Blob;
import javax.olap.cursor.Clob;
import javax.olap.cursor.Cursor;
import javax.olap.cursor.Date;
import javax.olap.cursor.RowDataAccessor;
import javax.olap.cursor.RowDataMetaData;
import javax.olap.cursor.RowDataNavigation;
import javax.olap.cursor.Time;
import javax.olap.cursor.Timestamp;

/**
 * Abstract Multidimensional cursor
 * 
 */

public abstract class AbstractMDCursor implements RowDataAccessor,
        RowDataNavigation, Cursor

{

	/**
	 * Index of the X edge in MDCursorImpl's ordinate edge list, which adds the X edge first; the
	 * index holds for X only when the cube has both edges.
	 */
	public static final int X_COLUMNS = 0;

	/**
	 * Index of the Y edge; when the cube has no X edge, MDCursorImpl puts the Y edge at index 0,
	 * and this index then has no entry.
	 */
	public static final int Y_COLUMNS = 1;
	
    /**
     * Read only by getName here; MDDimensionCursorImpl overrides getName and never reads this
     * field.
     */
    private String name;

	/**
	 * Cloning is refused, so any subclass that does not override this throws
	 * UnsupportedOperationException on every clone call.
	 */
	public Object clone( )
	{
		throw new UnsupportedOperationException( );
	}

	public String getName() throws OLAPException 
	{
		return name;
	}
	

	public void setName(String value) throws OLAPException {
		name = value;
		
	}
	

	/**
	 * Ids are not kept: getId returns null and setId discards its argument, unlike the name.
	 */
	public String getId() throws OLAPException 
	{
		return null;
	}
	
	public void setId(String value) throws OLAPException {
	}
	

	/**
	 * The default moves report no rows, so a while(next()) loop ends at once;
	 * MDDimensionCursorImpl replaces these with calls to its dimension cursor.
	 */
	public boolean next() throws OLAPException {
		
		return false;
	}
	
	
	public void beforeFirst() throws OLAPException {
	}
	
	public void afterLast() throws OLAPException {
	}
	
	
	public boolean first() throws OLAPException 
	{
		return false;
	}
	
	
	/**
	 * The type is fixed at 0, and neither MDCursorImpl nor MDDimensionCursorImpl overrides it.
	 */
	public int getType() throws OLAPException {
		
		return 0;
	}
	

	
	public boolean isAfterLast() throws OLAPException {
		
		return false;
	}
	public boolean isBeforeFirst() throws OLAPException {
		
		return false;
	}

	
	public boolean isFirst() throws OLAPException {
		
		return false;
	}


	public boolean isLast() throws OLAPException {
		
		return false;
	}

	
	public boolean last() throws OLAPException {
		
		return false;
	}

	
	public boolean previous() throws OLAPException {
		
		return false;
	}
	
	
	public boolean relative(int rows) throws OLAPException {
		
		return false;
	}

	
	public void clearWarnings() throws OLAPException {
	}


	/**
	 * No warnings are collected, and callers get null rather than an empty collection, so they
	 * must check for null before iterating.
	 */
	public Collection getWarnings() throws OLAPException {
		return null;
	}

	
	/**
	 * Extent and position default to 0, and setPosition ignores its argument, matching the empty
	 * navigation above.
	 */
	public long getExtent() throws OLAPException {
		
		return 0;
	}

	
	public void setPosition(long row) throws OLAPException {
	}

	
	public long getPosition() throws OLAPException {
		
		return 0;
	}

	
	/**
	 * The typed accessors below return null for objects and false or 0 for primitives, in both the
	 * index and name forms, so a 0 from getInt cannot be told apart from a missing value.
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
	 * Closing releases nothing, since the base holds nothing beyond the name.
	 */
	public void close() throws OLAPException {

	}

	
	/**
	 * No metadata is offered, so column counts and types cannot be found through this cursor.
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

	
	/**
	 * Among the accessors, MDCursorImpl and MDDimensionCursorImpl override only getObject(String);
	 * the index and map forms still return null for them.
	 */
	public Object getObject(int columnIndex) throws OLAPException {
		return null;
	}

	
	public Object getObject(String columnName) throws OLAPException {
		return null;
	}

	
	public Object getObject(int columnIndex, Map map) throws OLAPException {
		return null;
	}

	
	public Object getObject(String columnName, Map map) throws OLAPException 
	{
		return null;
	}


	public short getShort(int columnIndex) throws OLAPException 
	{
		return 0;
	}

	
	public short getShort(String columnName) throws OLAPException 
	{
		return 0;
	}

	
	public String getString(int columnIndex) throws OLAPException 
	{
		return null;
	}

	
	public String getString(String columnName) throws OLAPException 
	{
		return null;
	}

	
	public Time getTime(int columnIndex) throws OLAPException 
	{
		return null;
	}

	
	public Time getTime(String columnName) throws OLAPException 
	{
		return null;
	}

	
	public Time getTime(int columnIndex, Calendar cal) throws OLAPException 
	{
		return null;
	}

	
	public Time getTime(String columnName, Calendar cal) throws OLAPException 
	{
		return null;
	}

	
	public Timestamp getTimestamp(int columnIndex) throws OLAPException 
	{
		return null;
	}

	
	public Timestamp getTimestamp(String columnName) throws OLAPException 
	{
		return null;
	}

	
	public Timestamp getTimestamp(int columnIndex, Calendar cal)
			throws OLAPException 
	{
		return null;
	}

	
	/**
	 * Like every Calendar overload here, it ignores the calendar.
	 */
	public Timestamp getTimestamp(String columnName, Calendar cal)
			throws OLAPException 
	{
		return null;
	}


}
