/*
 * Builds ACL data while a data set's rows are cached. Table and column ACLs are evaluated from the
 * data set design and written to the meta security stream on close. A row ACL script is evaluated
 * for each row and fills a B-tree index from ACL id to row id. Call initialize before any save,
 * and close after the last save. Incremental mode opens no meta stream, so it builds only the row
 * index.
 */
package com.obvivio.birt.data.impl.datamart;

import com.obvivio.birt.data.engine.impl.index.BTreeIndex;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.script.ICompiledScript;
import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IQueryDefinition;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.api.querydefn.BaseDataSetDesign;
import org.eclipse.birt.data.engine.cache.Constants;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.DataEngineImpl;
import org.eclipse.birt.data.engine.impl.DataEngineSession;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;
import org.eclipse.birt.data.engine.impl.index.IAuxiliaryIndexCreator;
import org.eclipse.birt.data.engine.odi.IResultClass;
import org.eclipse.birt.data.engine.odi.IResultObject;
import org.mozilla.javascript.Scriptable;

/**
 * A special IIndexCreator for row ACL array.
 */
public class ACLIndexCreator implements IAuxiliaryIndexCreator {

	private DataEngineSession session;
	private DataOutputStream metaSecurity;
	private List<String> dataSetACL;
	private Map<String, List<String>> metaACLs;
	private StreamManager manager;
	private ScriptContext context;
	/**
	 * Maps the ACL names the session knows to integer ids. It is used to merge evaluated ACL
	 * strings and to key the row index.
	 */
	private Map<String, Integer> availableACLs;

	private BTreeIndex bIndex;

	private ICompiledScript compiledRowExpr;
	private BaseDataSetDesign design;
	private boolean incrementalMode;
	private Scriptable scriptObject;
	private IResultClass resultClass;

	public ACLIndexCreator( DataEngineSession session,
			IQueryDefinition query, StreamManager manager,
			boolean incremental )
	{
		this.session = session;
		this.manager = manager;
		design = (BaseDataSetDesign) ( (DataEngineImpl) session.getEngine( ) ).getDataSetDesign( query.getDataSetName( ) );
		this.incrementalMode = incremental;
	}

	public void initialize( IResultClass resultClass, Scriptable jsRow )
			throws DataException
	{
		this.scriptObject = jsRow;
		this.resultClass = resultClass;
		// Incremental mode reuses the engine's script context and skips table and column ACLs.
		// Otherwise a fresh context over the shared scope is created and those ACLs are evaluated.
		if ( incrementalMode )
		{
			initIncremental( );
		}
		else
		{
			init( );
		}
		commonInit( );
	}

	private void initIncremental( )
	{
		availableACLs = this.session.getACLs( );
		context = session.getEngineContext( )
				.getScriptContext( );
	}
	
	private void init( ) throws DataException
	{
		try
		{
			context = session.getEngineContext( )
					.getScriptContext( )
					.newContext( session.getSharedScope( ) );
			availableACLs = this.session.getACLs( );
			dataSetACL = new ArrayList<String>( );
			metaACLs = new HashMap<String, List<String>>( );
			IScriptExpression dataSetACLExpr = design.getDataSetACL( );
			dataSetACL = ACLUtil.getMergedACLs( evaluateACL( context,
					dataSetACLExpr ), availableACLs );

			// Field indexes start at 1. Each field's column ACL is stored under its name and also
			// under its alias when the alias differs.
			for ( int i = 1; i <= resultClass.getFieldCount( ); i++ )
			{
				String fieldName = resultClass.getFieldName( i );
				List<String> aclValue = ACLUtil.getMergedACLs( evaluateACL( context,
						design.getDataSetColumnACL( fieldName ) ), availableACLs );
				metaACLs.put( fieldName, aclValue );
				if ( resultClass.getFieldAlias( i ) == null
						|| fieldName.equals( resultClass.getFieldAlias( i ) ) )
					continue;
				metaACLs.put( resultClass.getFieldAlias( i ), aclValue );
			}

			// stream holding the table meta security information
			metaSecurity = new DataOutputStream( manager.getOutStream(
					DataEngineContext.META_SECURITY_STREAM,
					StreamManager.ROOT_STREAM,
					StreamManager.SELF_SCOPE ) );
		}
		catch ( BirtException bex )
		{
			throw new DataException( bex.getLocalizedMessage( ), bex );
		}
	}

	private void commonInit( ) throws DataException
	{
		try
		{
			// When the design has no row ACL script, no index is built and save does nothing.
			compiledRowExpr = design.getRowACL( ) == null ? null
					: context.compile( design.getRowACL( )
							.getScriptId( ),
							null,
							0,
							design.getRowACL( )
									.getText( ) );
		}
		catch ( BirtException bex )
		{
			throw new DataException( bex.getLocalizedMessage( ), bex );
		}

		if ( compiledRowExpr == null )
			return;

		// Binds the JS row object into the shared scope as "row", so the row ACL script can read
		// the current row. close removes it again.
		session.getSharedScope( ).put( "row",
				session.getSharedScope( ),
				scriptObject );
		// Creates a new child context over the shared scope after the binding is made.
		context = context.newContext( session.getSharedScope( ) );

		// The first argument is 0 when aggressive memory use is on, and 1048576 (1024 * 1024)
		// otherwise.
		bIndex = new BTreeIndex( Constants.isAggressiveMemoryUsage( ) ? 0
				: 1024 * 1024L, "Index/$$ROW_ACL$$/btreeIndex",
				manager, Integer.class, null );
	}

	private static String evaluateACL( ScriptContext context,
			IScriptExpression dataSetACL ) throws BirtException
	{
		if ( dataSetACL == null )
			return null;
		String acl = null;
		// Constant expressions are not run: the handle's value, converted to text, takes priority
		// over the raw text. Other expressions are compiled and evaluated, and the result is cast
		// to String.
		if ( "constant".equals( dataSetACL.getScriptId( ) ) )
		{
			if ( dataSetACL.getHandle( ) != null )
				acl = DataTypeUtil.toString( dataSetACL.getHandle( ) );
			else
				acl = dataSetACL.getText( );
		}
		else
		{
			acl = (String) context.evaluate( context.compile( dataSetACL.getScriptId( ),
					null,
					0,
					dataSetACL.getText( ) ) );
		}
		// The result is upper-cased, so "sales" becomes "SALES". A null expression or a null
		// result gives null.
		return acl == null ? null : acl.toUpperCase( );
	}

	public void close( ) throws DataException
	{
		// The meta ACLs are written before the stream is closed. In incremental mode the stream is
		// null, so nothing is written.
		if ( metaSecurity != null )
		{
			saveTableMetaACLs( );
			try
			{
				metaSecurity.close( );
			}
			catch ( IOException ioex )
			{
				throw new DataException( ioex.getLocalizedMessage( ), ioex );
			}
		}

		if ( bIndex != null )
		{
			bIndex.close( );
		}
		// Removes the "row" binding that commonInit placed in the shared scope.
		if ( this.session != null )
			this.session.getSharedScope( )
					.delete( "row" );
	}

	public void save( IResultObject result, int rowId ) throws DataException
	{
		// Skipped when there is no row ACL script or the row is null.
		if ( compiledRowExpr == null || result == null )
			return;

		try
		{
			// The script sees the current row through the "row" binding. Its string result is
			// merged against the known ACL names.
			List<String> aclValue = ACLUtil.getMergedACLs( (String) context.evaluate( compiledRowExpr ), availableACLs );
			for ( String aclName : aclValue )
			{
				// Each ACL becomes a separate key for the same row. A row with ACLs A and B (ids 1
				// and 2) is stored under both 1 and 2.
				bIndex.put( availableACLs.get( aclName ),
						rowId );
			}
		}
		catch ( BirtException ex )
		{
			throw new DataException( ex.getLocalizedMessage( ), ex );
		}
	}

	/**
	 * Writes the data set ACL and the per-column ACLs to the meta security stream. I/O errors are
	 * rethrown as DataException.
	 */
	private void saveTableMetaACLs( ) throws DataException
	{
		try
		{
			ACLUtil.saveTableMetaACLs( session, metaSecurity, dataSetACL, metaACLs, availableACLs );
		}
		catch ( IOException ex )
		{
			throw new DataException( ex.getLocalizedMessage( ), ex );
		}

	}
}
