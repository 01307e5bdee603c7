package com.obvivio.birt.data.linkeddatamodel.example;

import com.obvivio.birt.data.engine.impl.index.BTreeIndex;
import com.obvivio.birt.data.impl.datamart.ACLUtil;
import com.obvivio.birt.data.linkeddatamodel.api.IBaseColumnLoader;
import com.obvivio.birt.data.linkeddatamodel.api.IColumnDictionary;
import com.obvivio.birt.data.linkeddatamodel.api.IColumnLoader;
import com.obvivio.birt.data.linkeddatamodel.api.IRLEColumnLoader;
import com.obvivio.birt.data.linkeddatamodel.api.server.DataSetDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IDataSetDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.LinkedDataModelCacheServer;
import com.obvivio.birt.data.linkeddatamodel.service.ColumnLoaderCreator;
import com.obvivio.birt.data.linkeddatamodel.service.SimpleDataSetDataFeeder;

import it.uniroma3.mat.extendedset.intset.ConciseSet;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.birt.core.archive.FileArchiveReader;
import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.core.framework.PlatformConfig;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.api.querydefn.ColumnDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptDataSetDesign;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.impl.document.QueryResultInfo;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;
import org.eclipse.birt.data.engine.impl.index.IOrderedIntSetIterator;

/**
 * Generates the data mart data set "orders" (city, qty, amount) into an archive file, then loads
 * its columns for the linked data model through the cache server and prints, per column, the
 * loader kind, the dictionary and each row's code and value; last the city column restricted to
 * the rows the row ACL "sales" lets through (the orders of an even qty).
 * Argument: the archive file to write (default: a temporary file).
 */
public class ColumnLoadingExample
{
	public static void main( String[] args ) throws Exception
	{
		Platform.startup( new PlatformConfig( ) );
		File file = args.length > 0 ? new File( args[0] ) : File.createTempFile( "orders", ".rptdocument" );
		generate( file );

		FileArchiveReader reader = new FileArchiveReader( file.getPath( ) );
		DataEngineContext context = DataEngineContext.newInstance( DataEngineContext.MODE_PRESENTATION, null, reader, null );
		// The stream path points to the data set "orders" as generate saved it. The map key below
		// is the data set name the column definitions use.
		StreamManager manager = new StreamManager( context, new QueryResultInfo( "DataEngine/DataSets/orders", null, 0 ) );
		Map<String, StreamManager> managers = new HashMap<String, StreamManager>( );
		managers.put( "orders", manager );
		ColumnLoaderCreator creator = new ColumnLoaderCreator( managers );

		// a data mart storage registers itself with the cache server when it opens
		LinkedDataModelCacheServer cache = LinkedDataModelCacheServer.getInstance( );
		// Without this call, getColumnLoader still loads each column but keeps none of them.
		cache.register( "orders-mart" );
		// No persisted form is needed here, so persist() returns null.
		IDataSetDefinition orders = new DataSetDefinition( "orders", null );
		String[] names = { "city", "qty", "amount" };
		int[] types = { DataType.STRING_TYPE, DataType.INTEGER_TYPE, DataType.DOUBLE_TYPE };
		for ( int i = 0; i < names.length; i++ )
		{
			IBaseColumnLoader loader = cache.getColumnLoader( "orders-mart",
					new com.obvivio.birt.data.linkeddatamodel.api.server.ColumnDefinition( names[i], orders, types[i] ),
					creator );
			IColumnDictionary dictionary = loader.getDictionary( );
			// The creator decides which kind comes back. A run-length loader is read once through
			// next and is never cached.
			if ( loader instanceof IRLEColumnLoader )
			{
				System.out.println( names[i] + ": run-length, dictionary " + Arrays.asList( dictionary.getData( ) ) );
				print( (IRLEColumnLoader) loader );
			}
			else
			{
				// One code per row. The dictionary maps each code back to its value.
				int[] codes = ( (IColumnLoader) loader ).getColumn( );
				System.out.println( names[i] + ": a code per row, " + dictionary.getClass( ).getSimpleName( ) );
				for ( int row = 0; row < codes.length; row++ )
					System.out.println( "  row " + row + ": code " + codes[row] + " = " + dictionary.getValue( codes[row] ) );
			}
		}

		// the rows of ACL "sales", from the data set's row ACL index
		int sales = ACLUtil.loadGeneralACL( context ).indexOf( "SALES" );
		BTreeIndex rowACL = new BTreeIndex( "/DataEngine/DataSets/orders/Index/" + ACLUtil.ROW_ACL_INDEX_NAME + "/btreeIndex",
				reader, Integer.class, null, 0 );
		// Compressed bitmap of the row numbers that ACL "sales" may see.
		ConciseSet acl = new ConciseSet( );
		// Gives the rows whose ACL key equals that position, in ascending order.
		IOrderedIntSetIterator rows = rowACL.getKeyIndex( sales, IConditionalExpression.OP_EQ ).iterator( );
		while ( rows.hasNext( ) )
			acl.add( rows.next( ) );
		// Feeds only the rows in acl. Node 0 is the city column, the only one asked for.
		SimpleDataSetDataFeeder restricted = new SimpleDataSetDataFeeder( manager, new String[]{ "city" }, new Class[]{ String.class }, acl );
		System.out.println( "city, rows " + acl + " of ACL sales only:" );
		print( restricted.getNodes( )[0] );

		// Drops the cached columns of this storage before the archive is closed.
		cache.deregister( "orders-mart" );
		reader.close( );
	}

	private static void print( IRLEColumnLoader loader ) throws Exception
	{
		// Each step covers one run of rows that share a code, bounded by getBoundaryStart and
		// getBoundaryEnd.
		while ( loader.next( ) )
			System.out.println( "  rows " + loader.getBoundaryStart( ) + "-" + loader.getBoundaryEnd( ) + ": code "
					+ loader.getValue( ) + " = " + loader.getDictionary( ).getValue( loader.getValue( ) ) );
	}

	/**
	 * Runs a query over a script data set of 12 orders in generation mode with the data mart
	 * option, which saves the data set in the column store.
	 */
	private static void generate( File file ) throws Exception
	{
		ScriptDataSetDesign dataSet = new ScriptDataSetDesign( "orders", "src" );
		String[] names = { "city", "qty", "amount" };
		int[] types = { DataType.STRING_TYPE, DataType.INTEGER_TYPE, DataType.DOUBLE_TYPE };
		for ( int i = 0; i < names.length; i++ )
		{
			ColumnDefinition column = new ColumnDefinition( names[i] );
			column.setDataType( types[i] );
			// Column positions are 1-based.
			column.setColumnPosition( i + 1 );
			dataSet.addResultSetHint( column );
		}
		dataSet.setOpenScript( "i = 0; cities = ['Rome', 'Oslo', 'Lima'];" );
		// i runs from 0 to 11. City is cities[floor(i/4)]: Rome for rows 0-3, Oslo for 4-7, Lima
		// for 8-11. Qty is i % 4, so 0, 1, 2, 3 within each city. Amount is i*2.5-10, e.g. -10 at
		// row 0 and 17.5 at row 11, and row 4 is null.
		dataSet.setFetchScript( "if ( i >= 12 ) return false;"
				+ " row.city = cities[Math.floor( i / 4 )]; row.qty = i % 4;"
				+ " row.amount = i == 4 ? null : i * 2.5 - 10; i++; return true;" );
		// Even qty (0 or 2) gives 'sales' and odd gives 'hr', so rows 0, 2, 4, 6, 8 and 10 are
		// under 'sales'.
		dataSet.setRowACL( new ScriptExpression( "row[\"qty\"] % 2 == 0 ? 'sales' : 'hr'" ) );
		LinkedDataSetQueryExample.generate( file, dataSet );
	}
}
