package com.obvivio.birt.data.impl.datamart.example;

import com.obvivio.birt.data.api.IDataEngineContext;
import com.obvivio.birt.data.api.IDataMartRepository;
import com.obvivio.birt.data.api.Security;
import com.obvivio.birt.data.api.datamart.IDataMartDesign;
import com.obvivio.birt.data.api.datamart.IDataMartStorage;
import com.obvivio.birt.data.impl.datamart.ACLUtil;
import com.obvivio.birt.data.impl.datamart.DataMartDataSetDesign;
import com.obvivio.birt.data.impl.datamart.DataMartDataSetPopulator;
import com.obvivio.birt.data.impl.datamart.DataMartDataSourceDesign;
import com.obvivio.birt.data.impl.datamart.DataMartStorage;
import com.obvivio.birt.data.impl.datamart.DataMartStorageFetcher;
import com.obvivio.birt.data.impl.datamart.SecuredDataMartStorage;
import com.obvivio.birt.data.storage.column.example.DataMartExample;
import com.obvivio.birt.data.storage.column.impl.DataSetReader;

import java.io.DataInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.archive.FileArchiveWriter;
import org.eclipse.birt.core.archive.compound.ArchiveFile;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.core.framework.PlatformConfig;
import org.eclipse.birt.data.engine.api.DataEngine;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IBaseResultIterator;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.api.IResultIterator;
import org.eclipse.birt.data.engine.api.IResultMetaData;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.FilterDefinition;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptDataSetDesign;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.api.querydefn.SortDefinition;
import org.eclipse.birt.data.engine.executor.ResultClass;
import org.eclipse.birt.data.engine.executor.ResultFieldMetadata;
import org.eclipse.birt.data.engine.impl.DataEngineImpl;
import org.eclipse.birt.data.engine.impl.ResultMetaData;
import org.eclipse.birt.data.engine.impl.document.QueryResultInfo;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;
import org.eclipse.birt.data.engine.impl.index.IDataSetIndex;
import org.eclipse.birt.data.engine.impl.index.IOrderedIntSet;
import org.eclipse.birt.data.engine.odi.IResultClass;
import org.eclipse.birt.data.engine.odi.IResultObject;

/**
 * Generates the data mart data set "sales" (as DataMartExample does) with the row ACL SALES for
 * Rome and HR for the other cities and the column ACL HR on "amount", then fetches the archive
 * as a secured data mart storage from a repository and, for each user given, prints the rows
 * and columns the user may see (a column the user may not see shows null). Last, a data mart
 * data set over the rows the last user sees runs as a BIRT query with a filter and a sort.
 * Arguments: the users' ACLs, each a comma-separated list (default: "sales" "hr, sales").
 */
public class DataMartSecurityExample
{
	public static void main( String[] args ) throws Exception
	{
		Platform.startup( new PlatformConfig( ) );
		// Rows 0 to 5. Rome rows get row ACL sales and the other rows get hr. The column amount
		// needs hr.
		File file = generate( 6 );

		DataMartStorage storage = new DataMartStorage( new ArchiveFile( file.getPath( ), "r" ) );
		storage.getArchiveReader( );
		SecuredDataMartStorage secured = fetch( storage );

		// With the defaults, "sales" sees only Rome rows with amount null, and "hr, sales" sees
		// every row with its amount.
		String[] users = args.length > 0 ? args : new String[]{ "sales", "hr, sales" };
		for ( String user : users )
		{
			System.out.println( "user " + user + ":" );
			for ( Object[] row : read( open( secured, new Security( user ) ) ) )
				System.out.println( Arrays.toString( row ) );
		}

		// a data mart data set over the rows the last user sees, queried with a filter and a sort
		DataEngine engine = DataEngine.newDataEngine( DataEngineContext.newInstance( DataEngineContext.DIRECT_PRESENTATION, null, null, null ) );
		engine.defineDataSource( new DataMartDataSourceDesign( "sales", null, null, 0 ) );
		DataMartDataSetDesign martSet = new DataMartDataSetDesign( "salesMart", "sales" );
		martSet.setDataSource( "sales" );
		// users is never empty, since the defaults apply when no arguments are given.
		martSet.setDatamartResultset( open( secured, new Security( users[users.length - 1] ) ) );
		engine.defineDataSet( martSet );
		QueryDefinition query = new QueryDefinition( );
		query.setDataSetName( "salesMart" );
		for ( String column : DataMartExample.COLUMNS )
			query.addBinding( new Binding( column, new ScriptExpression( "dataSetRow[\"" + column + "\"]" ) ) );
		// The filter and the sort use the binding names, so each column must be bound above.
		query.addFilter( new FilterDefinition( new ScriptExpression( "row[\"qty\"] > 1" ) ) );
		SortDefinition sort = new SortDefinition( );
		sort.setExpression( "row[\"name\"]" );
		query.addSort( sort );
		IResultIterator it = engine.prepare( query ).execute( null ).getResultIterator( );
		System.out.println( "data mart query, qty > 1, sorted on name:" );
		while ( it.next( ) )
			System.out.println( it.getValue( "name" ) + " " + it.getValue( "qty" ) + " " + it.getValue( "amount" ) );
		it.close( );
		engine.shutdown( );
		storage.close( );
	}

	/**
	 * Generates the data mart data set "sales" of the rows 0..count-1 with its ACLs into a
	 * temporary archive file.
	 */
	public static File generate( int count ) throws Exception
	{
		File file = File.createTempFile( "securedmart", ".rptdocument" );
		ScriptDataSetDesign dataSet = DataMartExample.createDataSet( 0, count );
		dataSet.setRowACL( new ScriptExpression( "row[\"name\"] == 'Rome' ? 'sales' : 'hr'" ) );
		dataSet.setDataSetColumnACL( "amount", new ScriptExpression( "'hr'" ) );
		FileArchiveWriter writer = new FileArchiveWriter( file.getPath( ) );
		DataMartExample.generate( null, writer, IDataEngineContext.GENERATION_OPTION_DATAMAT, dataSet );
		writer.finish( );
		return file;
	}

	/**
	 * The data mart "sales" as the host's repository hands it out, secured.
	 */
	public static SecuredDataMartStorage fetch( DataMartStorage storage ) throws Exception
	{
		// The repository gives this one storage for every data mart name.
		return DataMartStorageFetcher.getDataMartStorage( new Repository( new SecuredDataMartStorage( storage, true ) ),
				new DataMartDataSourceDesign( "sales", null, null, 0 ),
				new DataEngineImpl( DataEngineContext.newInstance( DataEngineContext.DIRECT_PRESENTATION, null, null, null ) ) );
	}

	/**
	 * The values of the rows given.
	 */
	public static List<Object[]> read( IBaseResultIterator rows ) throws Exception
	{
		List<Object[]> result = new ArrayList<Object[]>( );
		while ( rows.next( ) )
		{
			// Values are in DataMartExample.COLUMNS order. The iterator is closed once it is
			// drained.
			Object[] values = new Object[DataMartExample.COLUMNS.length];
			for ( int i = 0; i < values.length; i++ )
				values[i] = rows.getValue( DataMartExample.COLUMNS[i] );
			result.add( values );
		}
		rows.close( );
		return result;
	}

	/**
	 * The rows of "sales" the user may see, with null in the columns the user may not see.
	 */
	public static IBaseResultIterator open( SecuredDataMartStorage storage, Security user ) throws Exception
	{
		// the user's ACL names as the indexes the data mart knows them by
		Map<String, Integer> aclMap = ACLUtil.getACLMap( storage );
		// ACL names the data mart does not know are dropped. A user with none of them has an empty
		// list.
		List<Integer> userACLs = new ArrayList<Integer>( );
		for ( String acl : user.getACLs( ) )
			if ( aclMap.containsKey( acl ) )
				userACLs.add( aclMap.get( acl ) );

		DataEngineContext context = DataEngineContext.newInstance( DataEngineContext.MODE_PRESENTATION, null, storage.getArchiveReader( ), null );
		StreamManager manager = new StreamManager( context, new QueryResultInfo( "DataEngine/DataSets/sales", null, 0 ) );
		ResultClass resultClass = new ResultClass( manager.getInStream( DataEngineContext.DATASET_META_STREAM,
				StreamManager.ROOT_STREAM,
				StreamManager.SELF_SCOPE ), manager.getVersion( ) );
		Map<String, List<Integer>> columnACLs = ACLUtil.loadTableDataSetColumnACLs( new DataInputStream( manager.getInStream( DataEngineContext.META_SECURITY_STREAM,
				StreamManager.ROOT_STREAM,
				StreamManager.SELF_SCOPE ) ) );
		// A column with no ACL, or an empty one, is open to all. Otherwise the user needs at least
		// one of its ACLs.
		for ( int i = 1; i <= resultClass.getFieldCount( ); i++ )
		{
			List<Integer> acls = columnACLs.get( resultClass.getFieldName( i ) );
			( (ResultFieldMetadata) resultClass.getFieldMetaData( i ) ).setAccessibility( acls == null
					|| acls.isEmpty( ) || !Collections.disjoint( acls, userACLs ) );
		}

		// the row ACL index gives the rows granted to any of the user's ACLs
		IDataSetIndex rowACLs = (IDataSetIndex) storage.getDataObject( "sales|$|" + ACLUtil.ROW_ACL_INDEX_NAME, Integer.class, null );
		IOrderedIntSet rows = rowACLs.getKeyIndex( userACLs, IConditionalExpression.OP_IN );
		// Only the rows from the index are loaded.
		return new RowIterator( new DataMartDataSetPopulator( new DataSetReader( manager, resultClass, false ).load( rows ), resultClass ),
				resultClass );
	}

	/**
	 * The rows of a populator as a result iterator.
	 */
	private static class RowIterator implements IBaseResultIterator
	{
		private DataMartDataSetPopulator rows;
		private IResultClass resultClass;
		private IResultObject row;
		/**
		 * -1 before the first next(). next() raises it even at the end, so after 2 rows it is 2.
		 */
		private int index = -1;

		RowIterator( DataMartDataSetPopulator rows, IResultClass resultClass )
		{
			this.rows = rows;
			this.resultClass = resultClass;
		}

		public IResultMetaData getResultMetaData( )
		{
			return new ResultMetaData( resultClass );
		}

		public int getRowIndex( )
		{
			return index;
		}

		/**
		 * Valid only after a next() that returned true.
		 */
		public Object getValue( String name ) throws BirtException
		{
			return row.getFieldValue( name );
		}

		public void close( ) throws BirtException
		{
			rows.close( );
		}

		public boolean isEmpty( )
		{
			return false;
		}

		public boolean next( ) throws BirtException
		{
			row = rows.next( );
			index++;
			return row != null;
		}
	}

	/**
	 * A repository holding one data mart storage.
	 */
	public static class Repository implements IDataMartRepository
	{
		private IDataMartStorage storage;

		public Repository( IDataMartStorage storage )
		{
			this.storage = storage;
		}

		public IDataMartStorage getDatamartStorage( String dataMart )
		{
			return storage;
		}

		public IDataMartStorage getDatamartStorage( String dataMart, String accessType, String postFix, int option )
		{
			return storage;
		}

		public IDataMartDesign getDatamartDesign( String dataMart )
		{
			return null;
		}

		public IDataMartStorage createDatamartStorage( String dataMart, HashMap<String, Object> items )
		{
			return null;
		}

		/**
		 * Nothing is released here; main closes the storage.
		 */
		public void releaseDataStorage( IDataMartStorage storage )
		{
		}
	}
}
