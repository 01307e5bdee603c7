/*
 * Builds, once per query, what the query results read: a copy of the report query, one
 * column-store data set per alias data set of the model, and an ACL util. When the engine runs in
 * presentation mode, the data sets get no storage id or column loader, and the ACL util is built
 * as for an unsecured mart. Otherwise the data mart storage is opened, and one stream manager per
 * original data set serves both column loading and the security reads. execute passes this
 * instance to QueryResults, and getPreparedQuery turns the query into a tabular query over the
 * provider, limited to the ACL row selection.
 */
package com.obvivio.birt.data.linkeddatamodel.service.tabular.query;

import com.obvivio.birt.data.api.IDataContext;
import com.obvivio.birt.data.api.IDataMartRepository;
import com.obvivio.birt.data.api.Security;
import com.obvivio.birt.data.impl.datamart.ACLUtil;
import com.obvivio.birt.data.impl.datamart.SecuredDataMartStorage;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularQuery;
import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasDataSetDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.ILinkedDataModelDefinition;
import com.obvivio.birt.data.linkeddatamodel.impl.ColumnStoreDataSet;
import com.obvivio.birt.data.linkeddatamodel.impl.LinkedDataModelElementProvider;
import com.obvivio.birt.data.linkeddatamodel.service.ColumnLoaderCreator;
import com.obvivio.birt.data.linkeddatamodel.service.LinkedDataACLUtil;
import com.obvivio.birt.data.linkeddatamodel.service.LinkedDataValueFetcher;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.LinkedDataSetDesign;

import it.uniroma3.mat.extendedset.intset.ConciseSet;
import it.uniroma3.mat.extendedset.intset.IntSet;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.DataEngine;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IBaseDataSetDesign;
import org.eclipse.birt.data.engine.api.IBaseQueryResults;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.api.IPreparedQuery;
import org.eclipse.birt.data.engine.api.IQueryDefinition;
import org.eclipse.birt.data.engine.api.IQueryResults;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.DataEngineImpl;
import org.eclipse.birt.data.engine.impl.IQueryContextVisitor;
import org.eclipse.birt.data.engine.impl.document.QueryResultInfo;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;
import org.eclipse.birt.data.engine.impl.index.IDataSetIndex;
import org.eclipse.birt.data.engine.impl.index.IOrderedIntSetIterator;
import org.mozilla.javascript.Scriptable;

/**
 * A query over a linked data set: the data sets of its model are read from the data mart the
 * design names (through the data context's repository in the application context), with what
 * the user's ACLs let through (the data context's security).
 */
public class PreparedLinkedDataSetQuery implements IPreparedQuery
{
	private DataEngineImpl dataEngine;
	private LinkedDataSetDesign design;
	private PreparedQueryDefinition queryDefn;
	private Map appContext;
	private LinkedDataModelElementProvider provider;
	private LinkedDataACLUtil aclUtil;
	/**
	 * One fetcher per prepared query; every tabular query that getPreparedQuery creates gets this
	 * same instance, and getBindingValueFetcher returns it.
	 */
	private LinkedDataValueFetcher fetcher = new LinkedDataValueFetcher( );

	public PreparedLinkedDataSetQuery( DataEngineImpl dataEngine, IQueryDefinition queryDefn,
			IBaseDataSetDesign dataSetDesign, Map appContext, IQueryContextVisitor contextVisitor )
			throws DataException
	{
		this.dataEngine = dataEngine;
		this.design = (LinkedDataSetDesign) dataSetDesign;
		// getReportQueryDefn returns this copy, not the definition passed in.
		this.queryDefn = new PreparedQueryDefinition( queryDefn );
		this.appContext = appContext;

		ILinkedDataModelDefinition model = design.getLinkedDataModelDefinition( );
		if ( dataEngine.getContext( ).getMode( ) == DataEngineContext.MODE_PRESENTATION )
		{
			// the query results read the rows saved in the report document: no data mart is opened
			this.provider = new LinkedDataModelElementProvider( model, createDataSets( model, null, null ) );
			// These are the same arguments createACLUtil uses for an unsecured mart: data set
			// accessible, no inaccessible categories, no row sets.
			this.aclUtil = new LinkedDataACLUtil( true, new HashSet<String>( ), new HashMap<String, IntSet>( ) );
			return;
		}
		// The application context must hold an IDataContext under APP_KEY; otherwise the next line
		// throws a NullPointerException.
		IDataContext dataContext = (IDataContext) appContext.get( IDataContext.APP_KEY );
		IDataMartRepository repository = dataContext.getDataMartRepository( );
		// The four-argument lookup is used only when the design names a URL. Either result is
		// cast, so the repository must return a SecuredDataMartStorage.
		SecuredDataMartStorage storage = (SecuredDataMartStorage) ( design.getDataMartURL( ) == null
				? repository.getDatamartStorage( design.getDataMartName( ) )
				: repository.getDatamartStorage( design.getDataMartName( ),
						design.getDataMartURL( ),
						design.getAccessType( ),
						design.getDataMartVersion( ) ) );
		try
		{
			// The mart's archive is only read, so there is no writer.
			DataEngineContext context = DataEngineContext.newInstance( DataEngineContext.MODE_PRESENTATION,
					null,
					storage.getArchiveReader( ),
					null );
			Map<String, StreamManager> managers = new HashMap<String, StreamManager>( );
			// Managers are keyed by the original name, so aliases of one original share a manager:
			// aliases "O1" and "O2" of "Orders" leave one entry, "Orders".
			for ( IAliasDataSetDefinition dataSet : model.getDataSets( ) )
			{
				String original = dataSet.getOriginal( ).getName( );
				managers.put( original, new StreamManager( context, new QueryResultInfo( "DataEngine/DataSets/"
						+ original, null, 0 ) ) );
			}
			// Unlike the presentation branch, this passes the storage id and a loader over the
			// managers.
			this.provider = new LinkedDataModelElementProvider( model,
					createDataSets( model, storage.getUniqueId( ), new ColumnLoaderCreator( managers ) ) );
			// The same managers are passed on, so the security streams are read from the streams
			// the columns load from.
			this.aclUtil = createACLUtil( storage, dataContext, managers );
		}
		catch ( BirtException e )
		{
			throw DataException.wrap( e );
		}
	}

	/**
	 * The data sets of the model by alias name, their columns loaded by the creator.
	 */
	private static Map<String, ColumnStoreDataSet> createDataSets( ILinkedDataModelDefinition model, String storageId,
			ColumnLoaderCreator creator )
	{
		// Keyed by alias name, while the managers are keyed by original name.
		Map<String, ColumnStoreDataSet> dataSets = new HashMap<String, ColumnStoreDataSet>( );
		for ( IAliasDataSetDefinition dataSet : model.getDataSets( ) )
		{
			List<IColumnDefinition> columns = new ArrayList<IColumnDefinition>( );
			for ( IAliasColumnDefinition column : dataSet.getColumns( ) )
				columns.add( column.getOriginal( ) );
			dataSets.put( dataSet.getName( ), new ColumnStoreDataSet( dataSet.getName( ), storageId, columns, creator ) );
		}
		return dataSets;
	}

	/**
	 * The data sets, columns (by category) and rows the user's ACLs let through; all of them when
	 * the data mart is not secured.
	 */
	private LinkedDataACLUtil createACLUtil( SecuredDataMartStorage storage, IDataContext dataContext,
			Map<String, StreamManager> managers ) throws DataException
	{
		Set<String> inaccessible = new HashSet<String>( );
		Map<String, IntSet> rows = new HashMap<String, IntSet>( );
		if ( !storage.enableSecurity( ) || dataContext.getSecurity( ) == null )
			return new LinkedDataACLUtil( true, inaccessible, rows );
		// ACL names the mart does not know are dropped. Example: a user with "sales" and "hr" and
		// a map of {"sales"=3} gives userACLs [3].
		Map<String, Integer> aclMap = ACLUtil.getACLMap( storage );
		List<Integer> userACLs = new ArrayList<Integer>( );
		for ( String acl : ( (Security) dataContext.getSecurity( ) ).getACLs( ) )
			if ( aclMap.containsKey( acl ) )
				userACLs.add( aclMap.get( acl ) );
		// One flag covers all data sets: if any data set's DATASET_KEY ACLs deny the user, the
		// whole result is inaccessible.
		boolean dataSetAccessible = true;
		for ( IAliasDataSetDefinition dataSet : design.getLinkedDataModelDefinition( ).getDataSets( ) )
		{
			String original = dataSet.getOriginal( ).getName( );
			StreamManager manager = managers.get( original );
			// A data set without a security stream leaves its data set and columns accessible; its
			// row ACLs are still checked below.
			if ( manager.hasInStream( DataEngineContext.META_SECURITY_STREAM, StreamManager.ROOT_STREAM, StreamManager.SELF_SCOPE ) )
			{
				Map<String, List<Integer>> acls = ACLUtil.loadTableDataSetColumnACLs( new DataInputStream( manager.getInStream( DataEngineContext.META_SECURITY_STREAM,
						StreamManager.ROOT_STREAM,
						StreamManager.SELF_SCOPE ) ) );
				if ( !accessible( acls.get( ACLUtil.DATASET_KEY ), userACLs ) )
					dataSetAccessible = false;
				// The key of each inaccessible entry is the category, not the column. Only columns
				// of this alias data set are checked, against the ACLs of their original column
				// name.
				for ( Map.Entry<String, IAliasColumnDefinition> category : design.getCategoryToAliasColumnMap( ).entrySet( ) )
				{
					IAliasColumnDefinition column = category.getValue( );
					if ( column.getDataSet( ).getName( ).equals( dataSet.getName( ) )
							&& !accessible( acls.get( column.getOriginal( ).getName( ) ), userACLs ) )
						inaccessible.add( category.getKey( ) );
				}
			}
			// The row ACL index is stored under "<original>|$|" plus the index name, and it is
			// looked up whether or not a security stream exists.
			IDataSetIndex rowACLs = (IDataSetIndex) storage.getDataObject( original + "|$|" + ACLUtil.ROW_ACL_INDEX_NAME,
					Integer.class,
					null );
			// Without an index, the alias gets no entry in rows.
			if ( rowACLs != null )
			{
				ConciseSet visible = new ConciseSet( );
				// Only rows whose key is one of the user's ACL ids are collected into the visible
				// set.
				IOrderedIntSetIterator it = rowACLs.getKeyIndex( userACLs, IConditionalExpression.OP_IN ).iterator( );
				while ( it.hasNext( ) )
					visible.add( it.next( ) );
				// Keyed by alias, so aliases of one original each get their own set, built again
				// from the same index.
				rows.put( dataSet.getName( ), visible );
			}
		}
		return new LinkedDataACLUtil( dataSetAccessible, inaccessible, rows );
	}

	/**
	 * A null or empty list means the item is unrestricted; otherwise at least one id must be
	 * shared. Example: acls [2,5] with user [5] gives true, and with user [] gives false.
	 */
	private static boolean accessible( List<Integer> acls, List<Integer> userACLs )
	{
		return acls == null || acls.isEmpty( ) || !Collections.disjoint( acls, userACLs );
	}

	public IQueryDefinition getReportQueryDefn( )
	{
		return this.queryDefn;
	}

	public Collection getParameterMetaData( )
	{
		return null;
	}

	public IQueryResults execute( Scriptable queryScope ) throws BirtException
	{
		// The cast selects the IBaseQueryResults overload.
		return execute( (IBaseQueryResults) null, queryScope );
	}

	public IQueryResults execute( IQueryResults outerResults, Scriptable queryScope ) throws BirtException
	{
		// Without the cast this call would resolve to this same method and recurse.
		return execute( (IBaseQueryResults) outerResults, queryScope );
	}

	public IQueryResults execute( IBaseQueryResults outerResults, Scriptable queryScope ) throws DataException
	{
		// Each call creates new results over this prepared query.
		return new QueryResults( this, outerResults, dataEngine.getSession( ), queryScope );
	}

	public LinkedDataACLUtil getACLUtil( )
	{
		return this.aclUtil;
	}

	/**
	 * The tabular query of the report query, its bindings registered in the value fetcher.
	 */
	public ITabularQuery getPreparedQuery( IBaseQueryResults outerResults, Scriptable scope )
			throws DataException
	{
		// Rows are limited by the ACL util's row selection, so the query sees only visible rows.
		return TabularQueryCreator.createQuery( queryDefn,
				provider,
				design.getCategoryToAliasColumnMap( ),
				design.getCategoryToComputedColumnMap( ),
				aclUtil.getRowSelection( ),
				outerResults,
				scope,
				fetcher,
				false,
				null );
	}

	/**
	 * The application context's data set cache row limit, -1 without one.
	 */
	public int getCacheRowLimit( )
	{
		Object limit = appContext.get( DataEngine.DATA_SET_CACHE_ROW_LIMIT );
		// The value is parsed from its string form, so "1000" gives 1000; a non-numeric value
		// throws a NumberFormatException.
		return limit == null ? -1 : Integer.parseInt( limit.toString( ) );
	}

	public LinkedDataValueFetcher getBindingValueFetcher( )
	{
		return this.fetcher;
	}

	public Map getAppContext( )
	{
		return this.appContext;
	}
}
