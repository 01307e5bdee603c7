/*
 * Adapts a linked-data multidimensional cursor into a BIRT cube cursor. The constructor wraps the
 * incoming cursor through CursorFactory with a value fetcher. It also registers script objects in
 * the given scope so that binding expressions can read the current cell. In generation or update
 * mode it saves the query definition and the combined data set names into the report document.
 * Edge navigation and close are passed to the wrapped cursor. Among the value getters, only
 * getObject(String) returns data, which it resolves through the value fetcher; the rest return
 * null, zero or false.
 */
package com.obvivio.birt.data.linkeddatamodel.service.cube.query;

import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IMultiDimensionalCursor;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IMultiDimensionalQuery;
import com.obvivio.birt.data.linkeddatamodel.service.LinkedDataValueFetcher;
import com.obvivio.birt.data.linkeddatamodel.service.cube.cursor.CursorFactory;
import com.obvivio.birt.data.linkeddatamodel.service.cube.script.JSLinkedDataSetMDCursor;
import com.obvivio.birt.data.linkeddatamodel.service.util.LinkedDataSetStorageUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.olap.OLAPException;
import javax.olap.cursor.Blob;
import javax.olap.cursor.Clob;
import javax.olap.cursor.CubeCursor;
import javax.olap.cursor.Date;
import javax.olap.cursor.RowDataMetaData;
import javax.olap.cursor.Time;
import javax.olap.cursor.Timestamp;

import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IBaseQueryResults;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.IQueryOptimizeHints;
import org.eclipse.birt.data.engine.olap.api.ICubeCursor;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.eclipse.birt.data.engine.olap.impl.query.CubeQueryDefinitionIOUtil;
import org.eclipse.birt.data.engine.olap.script.JSCubeBindingObject;
import org.eclipse.birt.data.engine.olap.util.OlapExpressionUtil;
import org.mozilla.javascript.Scriptable;

public class LinkedDataSetMDCursor implements ICubeCursor {
	
	/**
	 * Cursor built by CursorFactory from the incoming cursor. Edge navigation and close go to it,
	 * and the dataSetRow script object is given this same instance, so scripts and callers see one
	 * position.
	 */
	private CubeCursor cursor;
	private Scriptable scope;
	private ICubeQueryDefinition queryDefn;
	private IMultiDimensionalQuery mdQuery;
	private Scriptable outerResults;
	private ScriptContext cx;
	/**
	 * Resolves binding expressions to values for getObject(String); the same fetcher is also given
	 * to CursorFactory when the wrapped cursor is built.
	 */
	private LinkedDataValueFetcher valueFetcher;
	/**
	 * Taken from the multidimensional query's id; it is the key under which saveQueryDefn writes
	 * the definition and the data set names.
	 */
	private String queryResultsId;
	private DataEngineContext dteCtx;
	private Map appContext;
	
	/**
	 * Order matters here: this.cursor must be assigned before dataSetRow is created because that
	 * object receives it. saveQueryDefn runs last because it reads queryResultsId, dteCtx and
	 * appContext, which are assigned above.
	 */
	public LinkedDataSetMDCursor( IBaseQueryResults outerResults, IMultiDimensionalCursor cursor, IMultiDimensionalQuery mdQuery, 
			LinkedDataValueFetcher valueFetcher,
			Scriptable scope,  ScriptContext cx, ICubeQueryDefinition queryDefn, DataEngineContext dteContext, Map appContext )
		throws DataException
	{
		this.scope = scope;
		this.cx = cx;
		this.queryDefn = queryDefn;
		this.mdQuery = mdQuery;
		
		this.cursor = CursorFactory.createCubeCursor( cursor, valueFetcher );
		this.valueFetcher = valueFetcher;
		
		this.outerResults = OlapExpressionUtil.createQueryResultsScriptable(outerResults);
		queryResultsId = mdQuery.getQueryId( );
		dteCtx = dteContext;
		this.appContext = appContext;
		
		// "data" and "row" are each bound to a binding object over this cursor, so scripts using
		// either name read through the same cursor.
		this.scope.put( "data", this.scope, new JSCubeBindingObject( this ));
		this.scope.put( "row", this.scope, new JSCubeBindingObject( this ));
		// These names are defined with null values in this scope, so they exist without any object
		// behind them.
		this.scope.put( "dimension",  this.scope, null);
		this.scope.put( "measure", this.scope, null);
		// dataSetRow[level][attribute] reads the member of a level on either edge.
		this.scope.put( "dataSetRow", this.scope, new JSLinkedDataSetMDCursor( mdQuery, this.cursor ) );
		
		saveQueryDefn( );	
	}
	
	/**
	 * Writes only in generation or update mode, and only when a document writer is present;
	 * otherwise it returns without effect. The combined data set names are saved first and an
	 * IOException there is ignored. A failure saving the query definition is rethrown as
	 * DataException, so only that step can make the constructor fail.
	 */
	private void saveQueryDefn( ) throws DataException
	{
		//save query definition
		if( this.dteCtx.getMode( ) == DataEngineContext.MODE_GENERATION ||
				this.dteCtx.getMode( ) == DataEngineContext.MODE_UPDATE )
		{
			//it is possible that no result object is needed for save 
			if( this.dteCtx.getDocWriter( ) == null )
				return;

			
			// The hints are read from the app context under this key, and the value is cast to
			// IQueryOptimizeHints.
			if( this.appContext != null && this.appContext.get (
				  "org.eclipse.birt.data.internal.optimize.hints" ) != null)
			{
				IQueryOptimizeHints queryHints = (IQueryOptimizeHints) this.appContext.get (
				  "org.eclipse.birt.data.internal.optimize.hints" );
				
				if( queryHints.getCombinedDataSets( ) != null )
				{
					try
					{
						// Both name lists are looked up by the cube query definition's id. A
						// missing entry is written as an empty array; for example, when no
						// combined data sets are recorded for that id, an empty array is saved in
						// its place.
						LinkedDataSetStorageUtil.saveCombinedDataSetNames ( this.queryResultsId,
								this.dteCtx,
							queryHints.getCombinedDataSets( ).get( queryDefn.getID() ) == null ?
							new String[]{}:queryHints.getCombinedDataSets( ).get( queryDefn.getID() ).toArray(new String[]{}),
							queryHints.getInvalidAliasDataSetNames( ).get( queryDefn.getID() ) == null ? 
							new String[]{}:queryHints.getInvalidAliasDataSetNames( ).get( queryDefn.getID() ).toArray(new String[]{}));
					}
					catch ( IOException e )
					{
						//Ignore I/O exception because this will only cause the lost of optimization.
					}
				}
			}

			try
			{
				// Saved under queryResultsId, the same id the multidimensional query carries, so
				// the definition and the names above share one key.
				CubeQueryDefinitionIOUtil.save( this.queryResultsId, dteCtx, queryDefn );
			}
			catch(IOException e)
			{
				throw new org.eclipse.birt.data.engine.core.DataException( e.getLocalizedMessage( ), e );
			}
		}
	}

	/**
	 * Edges come straight from the wrapped cursor, so their positions are the ones that the
	 * dataSetRow script object also reads.
	 */
	public List getOrdinateEdge( ) throws OLAPException
	{
		return this.cursor.getOrdinateEdge( );
	}

	public Collection getPageEdge( ) throws OLAPException
	{
		return this.cursor.getPageEdge( );
	}

	public void synchronizePages( ) throws OLAPException
	{
		this.cursor.synchronizePages( );
	}

	/**
	 * From here on, the typed getters ignore their argument and return null, zero or false; a
	 * caller that needs a cell value must use getObject(String).
	 */
	public InputStream getAsciiStream( int columnIndex ) throws OLAPException
	{
		return null;
	}

	public InputStream getAsciiStream( String cubeExpression )
			throws OLAPException
	{
		return null;
	}

	public BigDecimal getBigDecimal( int columnIndex ) throws OLAPException
	{
		return null;
	}

	public BigDecimal getBigDecimal( String cubeExpression )
			throws OLAPException
	{
		return null;
	}

	public InputStream getBinaryStream( int columnIndex ) throws OLAPException
	{
		return null;
	}

	public InputStream getBinaryStream( String cubeExpression )
			throws OLAPException
	{
		return null;
	}

	public Blob getBlob( int columnIndex ) throws OLAPException
	{
		return null;
	}

	public Blob getBlob( String cubeExpression ) throws OLAPException
	{
		return null;
	}

	public boolean getBoolean( int columnIndex ) throws OLAPException
	{
		return false;
	}

	public boolean getBoolean( String cubeExpression ) throws OLAPException
	{
		return false;
	}

	public byte getByte( int columnIndex ) throws OLAPException
	{
		return 0;
	}

	public byte getByte( String cubeExpression ) throws OLAPException
	{
		return 0;
	}

	public byte[] getBytes( int columnIndex ) throws OLAPException
	{
		return null;
	}

	public byte[] getBytes( String cubeExpression ) throws OLAPException
	{
		return null;
	}

	public Reader getCharacterStream( int columnIndex ) throws OLAPException
	{
		return null;
	}

	public Reader getCharacterStream( String cubeExpression )
			throws OLAPException
	{
		return null;
	}

	public Clob getClob( int columnIndex ) throws OLAPException
	{
		return null;
	}

	public Clob getClob( String cubeExpression ) throws OLAPException
	{
		return null;
	}

	public Date getDate( int columnIndex ) throws OLAPException
	{
		return null;
	}

	public Date getDate( String cubeExpression ) throws OLAPException
	{
		return null;
	}

	public Date getDate( int columnIndex, Calendar cal ) throws OLAPException
	{
		return null;
	}

	public Date getDate( String cubeExpression, Calendar cal )
			throws OLAPException
	{
		return null;
	}

	/**
	 * Closes only the wrapped cursor; the scope entries set by the constructor are not touched.
	 */
	public void close( ) throws OLAPException
	{
		this.cursor.close( );
	}

	/**
	 * No row metadata is provided.
	 */
	public RowDataMetaData getMetaData( ) throws OLAPException
	{
		return null;
	}

	public double getDouble( int columnIndex ) throws OLAPException
	{
		return 0;
	}

	public double getDouble( String cubeExpression ) throws OLAPException
	{
		return 0;
	}

	public float getFloat( int columnIndex ) throws OLAPException
	{
		return 0;
	}

	public float getFloat( String cubeExpression ) throws OLAPException
	{
		return 0;
	}

	public int getInt( int columnIndex ) throws OLAPException
	{
		return 0;
	}

	public int getInt( String cubeExpression ) throws OLAPException
	{
		return 0;
	}

	public long getLong( int columnIndex ) throws OLAPException
	{
		return 0;
	}

	public long getLong( String cubeExpression ) throws OLAPException
	{
		return 0;
	}

	public Object getObject( int columnIndex ) throws OLAPException {
		return null;
	}

	/**
	 * The value is resolved by expression through the value fetcher, not read from the wrapped
	 * cursor. A DataException is rethrown as an OLAPException with the same message and cause.
	 */
	public Object getObject( String cubeExpression ) throws OLAPException {
		try {
			return this.valueFetcher.getValue( cubeExpression );
		} catch (DataException e) {
			throw new OLAPException( e.getLocalizedMessage( ), e );
		}
	}

	/**
	 * The resolver variants ignore the map and return null.
	 */
	public Object getObject( int columnIndex, Map cubeEntryResolver ) throws OLAPException {
		return null;
	}

	public Object getObject( String cubeExpression, Map cubeEntryResolver ) throws OLAPException {
		return null;
	}

	public short getShort( int columnIndex ) throws OLAPException
	{
		return 0;
	}

	public short getShort( String cubeExpression ) throws OLAPException
	{
		return 0;
	}

	public String getString( int columnIndex ) throws OLAPException
	{
		return null;
	}

	public String getString( String cubeExpression ) throws OLAPException
	{
		return null;
	}

	public Time getTime( int columnIndex ) throws OLAPException
	{
		return null;
	}

	public Time getTime( String cubeExpression ) throws OLAPException
	{
		return null;
	}

	public Time getTime( int columnIndex, Calendar cal ) throws OLAPException
	{
		return null;
	}

	public Time getTime( String cubeExpression, Calendar cal )
			throws OLAPException
	{
		return null;
	}

	public Timestamp getTimestamp( int columnIndex ) throws OLAPException
	{
		return null;
	}

	public Timestamp getTimestamp( String cubeExpression ) throws OLAPException
	{
		return null;
	}

	public Timestamp getTimestamp( int columnIndex, Calendar cal )
			throws OLAPException
	{
		return null;
	}

	public Timestamp getTimestamp( String cubeExpression, Calendar cal )
			throws OLAPException
	{
		return null;
	}

	/**
	 * Name and id are not stored; the setters discard their argument and the getters return null.
	 */
	public String getName( ) throws OLAPException
	{
		return null;
	}

	public void setName( String name ) throws OLAPException
	{
		
	}

	public String getId( ) throws OLAPException
	{
		return null;
	}

	public void setId( String id ) throws OLAPException
	{
		
	}
	
	/**
	 * Returns the scope that holds the script objects put there by the constructor.
	 */
	public Scriptable getScope( )
	{
		return this.scope;
	}

	/**
	 * Returns null rather than a copy.
	 */
	@Override
	public Object clone( ) {
		return null;
	}

}
