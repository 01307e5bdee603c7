/*
 * Reads and writes access-control lists for data mart tables and cubes in report document streams.
 * ACL names are mapped to integer indexes through a name-to-index map, and the table and cube
 * security streams store those indexes. For tables, saveTableRowACLs evaluates a row expression
 * and fills a B-tree index from ACL index to row index, saveTableMetaACLs writes data-set and
 * column lists, and the load methods read these back in the same field order. Cube data is split
 * into one stream per cube, holding its measures and dimension names, and one stream per dimension
 * with its levels and members. Further streams record which data objects are secured and which
 * ACLs are active.
 */
package com.obvivio.birt.data.impl.datamart;

import com.obvivio.birt.data.api.ISecurity;
import com.obvivio.birt.data.api.Security;
import com.obvivio.birt.data.engine.impl.index.BTreeIndex;
import com.ibm.icu.text.Collator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.birt.core.archive.IDocArchiveReader;
import org.eclipse.birt.core.archive.IDocArchiveWriter;
import org.eclipse.birt.core.archive.RAInputStream;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.script.ICompiledScript;
import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.core.util.IOUtil;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.querydefn.BaseDataSetDesign;
import org.eclipse.birt.data.engine.cache.Constants;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.expression.CompareHints;
import org.eclipse.birt.data.engine.impl.DataEngineSession;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;
import org.eclipse.birt.data.engine.odi.IResultIterator;
import org.eclipse.birt.data.engine.script.JSResultSetRow;
import org.eclipse.birt.data.engine.script.JSRowObject;
import org.mozilla.javascript.Scriptable;

/**
 * Utility class to manipulate ACLs fetching from stream. 
 */
public class ACLUtil
{
	/**
	 * Name segment of the B-tree index path built in saveTableRowACLs, which gives the stream path
	 * Index/$$ROW_ACL$$/btreeIndex.
	 */
	public static final String ROW_ACL_INDEX_NAME = "$$ROW_ACL$$";

	/** Load the general ACL list saved with the data engine.*/
	public static List<String> loadGeneralACL( DataEngineContext context )
			throws DataException
	{
		List<String> acls = new ArrayList<String>( );
		// A missing ACL collection stream is not an error: the empty list is returned.
		if ( !context.hasInStream( "DataEngine", null, DataEngineContext.ACL_COLLECTION_STREAM ) )
			return acls;
		try
		{
			DataInputStream aclCollectionStream = new DataInputStream( context.getInputStream( "DataEngine", null,
					DataEngineContext.ACL_COLLECTION_STREAM ) );
			// Stream layout is an int count followed by that many strings; any failure while
			// reading, including a stream shorter than its count, is wrapped in a DataException.
			int count = IOUtil.readInt( aclCollectionStream );
			for ( int i = 0; i < count; i++ )
			{
				acls.add( IOUtil.readString( aclCollectionStream ) );
			}
			aclCollectionStream.close( );
			return acls;
		}
		catch ( Exception e )
		{
			throw new DataException( e.getLocalizedMessage( ), e );
		}
	}
	
	/**
	 * Read a datamart resultset, evaluate rowACL, and generate row acl stream.
	 * @param session
	 * @param odiResult
	 * @param manager
	 * @param context
	 * @param availableACLs
	 * @param design
	 * @throws DataException
	 */
	public static void saveTableRowACLs( DataEngineSession session,
			IResultIterator odiResult, StreamManager manager,
			ScriptContext context, Map<String, Integer> availableACLs, BaseDataSetDesign design )
			throws BirtException, DataException, IOException
	{
		// The row ACL script is compiled once here and evaluated once per row below; with no row
		// ACL on the design there is nothing to compile.
		ICompiledScript compiledRowExpr
			= design.getRowACL( ) == null ? null : context.compile( design.getRowACL( ).getScriptId( ), null, 0, design.getRowACL( ).getText( ) );
		
		if ( compiledRowExpr == null )
		{
			// Even without a row ACL the iterator is advanced to its end, so on both paths the
			// result set is fully consumed when the method returns.
			while ( odiResult.getCurrentResult( ) != null )
			{
				odiResult.next( );
			}
			return;
		}

		Scriptable scriptObject = odiResult.getExecutorHelper( )
				.getScriptable( );
		// The current row is published as "row" in the session's shared scope when the scriptable
		// is either row type, so the ACL expression can refer to it; the binding is removed again
		// after the loop.
		if ( scriptObject instanceof JSResultSetRow )
		{
			session.getSharedScope( ).put( "row",
					session.getSharedScope( ),
					scriptObject );
		}
		else if ( scriptObject instanceof JSRowObject )
		{
			session.getSharedScope( ).put( "row",
					session.getSharedScope( ),
					scriptObject );
		}
		// A new script context over the shared scope is needed for evaluation to see the "row"
		// binding added above.
		context = context.newContext( session.getSharedScope( ) );

		String nullOrdering = design.getNullsOrdering( );
		// Key comparison in the index uses the design's null ordering and, when a compare locale
		// is set, a collator for that locale; with no locale the collator is null.
		Collator collator = design.getCompareLocale( ) == null
				? null : Collator.getInstance( design.getCompareLocale( ) );
				
				CompareHints compareHints
						= new CompareHints( collator, nullOrdering );
		// The first argument is 0 when Constants.isAggressiveMemoryUsage() is true and 1024 * 1024
		// = 1,048,576 otherwise; keys are Integer ACL indexes stored under the $$ROW_ACL$$ index
		// path in the stream manager.
		BTreeIndex bi = new BTreeIndex( Constants.isAggressiveMemoryUsage( ) ? 0L : 1024L * 1024L,
				"Index/" + ROW_ACL_INDEX_NAME  + "/btreeIndex",
				manager,
				Integer.class,
				compareHints );
		while ( odiResult.getCurrentResult( ) != null )
		{
			
			
			// The expression must yield a String, or null for a row with no ACLs; getMergedACLs
			// registers every name in availableACLs before returning, so the lookup below always
			// finds an index. Example: "hr, sales" with an empty map adds HR->0 and SALES->1, and
			// this row's index is put under keys 0 and 1.
			List<String> aclValue = getMergedACLs( (String) context.evaluate( compiledRowExpr ),availableACLs );
			// A name repeated within one row's string is put once per occurrence.
			for( String aclName: aclValue )
				bi.put( availableACLs.get(aclName), odiResult.getCurrentResultIndex( ) );
			odiResult.next( );
		}
		// The index is closed only after every row has been added, and then the temporary "row"
		// binding is removed so it does not outlive this call.
		bi.close( );
		session.getSharedScope( ).delete( "row" );
	}
	
	/**
	 * split the input string by "," and cleanup the list
	 * @param aclString
	 * @param availableACLs
	 * @return
	 */
	public static List<String> getMergedACLs( String aclString,
			Map<String, Integer> availableACLs )
	{
		List<String> result = new ArrayList<String>( );
		// Null input yields an empty list and leaves availableACLs unchanged.
		if( aclString == null )
			return result;
		// Upper-casing happens before splitting, so names that differ only in case map to one ACL.
		aclString = aclString.toUpperCase( );
		// Each comma-separated piece is trimmed and kept in order, duplicates included; an empty
		// input gives one empty name, which is registered like any other. Example: " a, b ,A"
		// gives [A, B, A].
		String[] acls = aclString.split( "," );
		for ( int i = 0; i < acls.length; i++ )
		{
			acls[i] = acls[i] == null ? acls[i] : acls[i].trim( );
			result.add( acls[i] );
			if ( !availableACLs.containsKey( acls[i] ) )
			{
				// A new name gets the map's current size as its index, so with an empty map A
				// becomes 0 and B becomes 1; the caller's map is changed in place.
				availableACLs.put( acls[i], availableACLs.size( ) );
			}
		}
		return result;
		
	}
	
	/**
	 * Load table row ACLs, either index based or list based.
	 * @param manager
	 * @return
	 * @throws DataException
	 */
	public static IRowACL loadTableRowACLs( StreamManager manager)
			throws DataException
	{
		try
		{
			// The presence of the row security index stream decides the format: with it, rows are
			// looked up through IndexBasedRowACL over the same manager; without it, the list
			// stream is read fully into memory.
			boolean exist = manager.hasInStream( DataEngineContext.ROW_SECURITY_STREAM_INDEX, 
					StreamManager.ROOT_STREAM, 
					StreamManager.SELF_SCOPE );
			if( !exist)
			{
			RAInputStream rowSecurityStream = manager.getInStream( DataEngineContext.ROW_SECURITY_STREAM,
					StreamManager.ROOT_STREAM,
					StreamManager.SELF_SCOPE );
			List<List<Integer>> result = new ArrayList<List<Integer>>( );
			try
			{
				// List layout is an int row count, then for each row an int ACL count followed by
				// that many int ACL indexes; the row lists are kept in stream order.
				int size = IOUtil.readInt( rowSecurityStream );
				for ( int i = 0; i < size; i++ )
				{
					int aclSize = IOUtil.readInt( rowSecurityStream );
					List<Integer> list = new ArrayList<Integer>( );
					for ( int j = 0; j < aclSize; j++ )
					{
						list.add( IOUtil.readInt( rowSecurityStream ) );
					}
					result.add( list );
				}
			}
			finally
			{
				// The stream is closed even when a read fails; the IOException is then wrapped as
				// a DataException.
				rowSecurityStream.close( );
			}
			return new ListBasedRowACL( result );
			}
			else
				return new IndexBasedRowACL(manager);
		}
		catch ( IOException e )
		{
			throw new DataException( e.getLocalizedMessage( ), e );
		}
	}

	/**
	 * Load table level acls.
	 * @param metaSecurityStream
	 * @return
	 * @throws DataException
	 */
	public static List<Integer> loadTableDataSetACLs( DataInputStream metaSecurityStream)
			throws DataException
	{
		try
		{
			// Layout is an int count followed by that many int ACL indexes; the stream is left
			// open, so the caller still owns and closes it.
			int size = IOUtil.readInt( metaSecurityStream );
			List<Integer> dataSetACLs = new ArrayList<Integer>( );
			for ( int i = 0; i < size; i++ )
			{
				dataSetACLs.add( IOUtil.readInt( metaSecurityStream ) );
			}
			
			return dataSetACLs;
		}
		catch ( IOException e )
		{
			throw new DataException( e.getLocalizedMessage( ), e );
		}
		
	}

	/**
	 * Check whether acl is enabled in doc generation time.
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static boolean isDataObjectSecurityEnabledInGeneration( DataEngineContext context, String dataSetName,
			boolean isCube ) throws IOException
	{
		List<String> securityEnabledDataObjects = new ArrayList<String>( );
		// Without a context nothing can be looked up, so the data object counts as not secured.
		if ( context == null )
		{
			return false;
		}
		IDocArchiveReader reader = context.getDocReader( );
		if ( reader != null
				&& reader.exists( "DataEngine/SecurityEnabledDataObjects" ) )
		{
			// The list was written by saveDataSetSecurityStatusInGeneration; with no reader or no
			// such stream, the empty list makes the answer false.
			DataInputStream input = new DataInputStream( reader.getInputStream( "DataEngine/SecurityEnabledDataObjects" ) );
			securityEnabledDataObjects = (List<String>) IOUtil.readList( input );
			input.close( );
		}
		// Cubes are stored with the $$CUBE$$_ prefix, so a cube and a data set with the same name
		// are told apart; for example, cube Sales is looked up as $$CUBE$$_Sales.
		return securityEnabledDataObjects.contains( ( isCube ? "$$CUBE$$_" : "" )
				+ dataSetName );
	}

	/**
	 * Record in the document that the data set or cube is secured.
	 * @param context
	 * @param dataSetName
	 * @param isCube
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	public static void saveDataSetSecurityStatusInGeneration( DataEngineContext context, String dataSetName,
			boolean isCube) throws IOException
	{
		if ( context == null )
		{
			return;
		}
		// The prefix must match the one isDataObjectSecurityEnabledInGeneration adds when
		// checking.
		if( isCube )
		{
			dataSetName = "$$CUBE$$_" + dataSetName;
		}
		
		IDocArchiveWriter writer = context.getDocWriter( );
		// With no document writer nothing is recorded.
		if ( writer != null )
		{
			List<String> securityEnabledDataObjects = new ArrayList<String>( );
			// The stored list is read, the old stream dropped and the whole list written back with
			// the new name, so names recorded earlier are kept.
			if ( writer.exists( "DataEngine/SecurityEnabledDataObjects" ) )
			{
				DataInputStream in = new DataInputStream( writer.getInputStream( "DataEngine/SecurityEnabledDataObjects" ) );
				securityEnabledDataObjects = (List<String>) IOUtil.readList( in );
				in.close( );
				writer.dropStream( "DataEngine/SecurityEnabledDataObjects" );
			}
			// Recording the same name twice leaves a single entry.
			if ( !securityEnabledDataObjects.contains( dataSetName ) )
			{
				securityEnabledDataObjects.add( dataSetName );
			}
			DataOutputStream out = new DataOutputStream( writer.getOutputStream( "DataEngine/SecurityEnabledDataObjects" ) );
			IOUtil.writeList( out, securityEnabledDataObjects );
			out.close( );
		}
	}

	/**
	 * Get all acls from report.
	 * @param context
	 * @return
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	public static List<String> populateInDocumentACL(
			DataEngineContext context, ISecurity security ) throws IOException
	{
		// Without a context no ACLs are returned and nothing is written.
		if ( context == null )
		{
			return new ArrayList<String>( );
		}
		List<String> result = new ArrayList<String>( );
		// When a security object with ACLs is given, its ACLs, upper-cased with nulls kept, become
		// the active list and replace any ActiveACL stream in the document; the cast requires the
		// object to be a Security instance.
		if ( security != null && ( (Security) security ).getACLs( ) != null )
		{
			for ( String aclValue : ( (Security) security ).getACLs( ) )
			{
				result.add( aclValue == null ? null : aclValue.toUpperCase( ) );
			}
			IDocArchiveWriter writer = context.getDocWriter( );
			if ( writer != null )
			{
				if ( writer.exists( "DataEngine/ActiveACL" ) )
				{
					writer.dropStream( "DataEngine/ActiveACL" );
				}
				DataOutputStream out = new DataOutputStream( writer.getOutputStream( "DataEngine/ActiveACL" ) );
				IOUtil.writeList( out, result );
				out.close( );
			}
		}
		else
		{
			// Otherwise the ACLs saved by an earlier call are read back from the document reader
			// and upper-cased again; if none were saved, the result is empty.
			IDocArchiveReader reader = context.getDocReader( );
			if ( reader != null
					&& reader.exists( "DataEngine/ActiveACL" ) )
			{
				DataInputStream input = new DataInputStream( reader.getInputStream( "DataEngine/ActiveACL" ) );
				List<String> candidate = (List<String>) IOUtil.readList( input );
				for ( String aclValue : candidate )
				{
					result.add( aclValue == null ? null : aclValue.toUpperCase( ) );
				}
				input.close( );
			}
		}
		return result;
	}

	/**
	 * Load columnLevel ACLs.
	 * @param metaSecurityStream
	 * @return
	 * @throws DataException
	 */
	public static Map<String, List<Integer>> loadTableDataSetColumnACLs(
			DataInputStream metaSecurityStream ) throws DataException
	{
		try
		{
			// Reads the layout saveTableMetaACLs writes: the data-set ACL indexes, stored here
			// under DATASET_KEY, then a column count and, for each column, its name, an int count
			// and that many indexes.
			Map<String, List<Integer>> result = new HashMap<String, List<Integer>>( );
			int size = IOUtil.readInt( metaSecurityStream );
			List<Integer> dataSetACLs = new ArrayList<Integer>( );
			for ( int i = 0; i < size; i++ )
			{
				dataSetACLs.add( IOUtil.readInt( metaSecurityStream ) );
			}
			result.put( ACLUtil.DATASET_KEY, dataSetACLs );

			int columnNameSize = IOUtil.readInt( metaSecurityStream );
			for ( int i = 0; i < columnNameSize; i++ )
			{
				String columnName = IOUtil.readString( metaSecurityStream );
				int aclSize = IOUtil.readInt( metaSecurityStream );
				List<Integer> acls = new ArrayList<Integer>( );
				for ( int j = 0; j < aclSize; j++ )
				{
					acls.add( IOUtil.readInt( metaSecurityStream ) );
				}
				result.put( columnName, acls );
			}
			return result;
		}
		catch ( IOException e )
		{
			throw new DataException( e.getLocalizedMessage( ), e );
		}
	}
	
	/**
	 * Load cube level AclHolder.
	 * @param targetCubeName
	 * @param context
	 * @return
	 * @throws DataException
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	public static CubeMetaACLHolder loadCubeMetaACLs(
			String targetCubeName, DataEngineContext context )
			throws DataException, IOException
	{
		// The read order below must mirror saveCubeMetaACLs: cube name, ACL list, measure count,
		// measures, then dimension names.
		DataInputStream metaSecurity = new DataInputStream( context.getInputStream( "DataEngine/Cubes/"
				+ targetCubeName, null, DataEngineContext.CUBE_META_SECURITY_STREAM ) );

		String cubeName = IOUtil.readString( metaSecurity );
		List<Integer> cubeACLs = IOUtil.readList( metaSecurity );
		CubeMetaACLHolder result = new CubeMetaACLHolder( cubeACLs, cubeName );
		int noOfMeasure = IOUtil.readInt( metaSecurity );
		for ( int i = 0; i < noOfMeasure; i++ )
		{
			result.addMeasure( loadMeasureMetaACLs( metaSecurity ) );
		}

		// Dimension ACLs live in separate streams found through this name list; a name with no
		// dimension security stream is skipped, so the holder may end up with fewer dimensions
		// than names.
		List<String> dimNames = IOUtil.readList( metaSecurity );
		List<DataInputStream> dimStreams = new ArrayList<DataInputStream>( );
		for ( String dimName : dimNames )
		{
			if ( context.hasInStream( "DataEngine/Dimensions/" + dimName,
					null,
					DataEngineContext.DIMENSION_META_SECURITY_STREAM ) )
				dimStreams.add( new DataInputStream( context.getInputStream( "DataEngine/Dimensions/"
						+ dimName, null, DataEngineContext.DIMENSION_META_SECURITY_STREAM ) ) );

		}
		// All dimension streams are opened first and then read and closed one by one, while the
		// cube stream stays open until the end.
		for ( DataInputStream dimensionMetaSecurity : dimStreams )
		{
			result.addDimension( loadDimensionMetaACLs( dimensionMetaSecurity ) );
			dimensionMetaSecurity.close( );
		}
		metaSecurity.close( );
		
		return result;
	}

	/**
	 * Populate cube level ACLs into stream.
	 * @param aclHolder
	 * @param dimNames
	 * @param context
	 * @throws DataException
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	public static void saveCubeMetaACLs( CubeMetaACLHolder aclHolder,
			List<String> dimNames, DataEngineContext context )
			throws DataException, IOException
	{
		// Each write mirrors a read in loadCubeMetaACLs; changing the order or adding a field here
		// needs the same change there.
		DataOutputStream metaSecurity = new DataOutputStream( context.getOutputStream( "DataEngine/Cubes/"
				+ aclHolder.getName( ), null, DataEngineContext.CUBE_META_SECURITY_STREAM ) );
		IOUtil.writeString( metaSecurity, aclHolder.getName( ) );
		IOUtil.writeList( metaSecurity, aclHolder.getACLs( ) );

		IOUtil.writeInt( metaSecurity, aclHolder.getMeasures( ).size( ) );
		for ( MeasureACLHolder holder : aclHolder.getMeasures( ) )
		{
			saveMeasureMetaACLs( holder, metaSecurity );
		}
		// Only these names are used by loadCubeMetaACLs to find dimension streams, so a dimension
		// holder is read back only if its name is in dimNames.
		IOUtil.writeList( metaSecurity, dimNames );
		metaSecurity.close( );
		// Each dimension goes to its own stream keyed by the holder's name, written after the cube
		// stream is closed.
		for ( DimensionACLHolder holder : aclHolder.getDimensions( ) )
		{
			DataOutputStream dimensionSecurity = new DataOutputStream( context.getOutputStream( "DataEngine/Dimensions/"
					+ holder.getName( ), null, DataEngineContext.DIMENSION_META_SECURITY_STREAM ) );
			saveDimensionMetaACLs( holder, dimensionSecurity );
			dimensionSecurity.close( );
		}
	}

	/**
	 * Save meta acl into stream.
	 * @param aclHolder
	 * @param metaSecurity
	 * @throws DataException
	 * @throws IOException
	 */
	 public static void saveDimensionMetaACLs(
			DimensionACLHolder aclHolder, DataOutputStream metaSecurity )
			throws DataException, IOException
	{
		// Layout is name, ACL list, int level count, then each level as written by
		// saveLevelMetaACLs; loadDimensionMetaACLs reads the same order.
		IOUtil.writeString( metaSecurity, aclHolder.getName( ) );
		IOUtil.writeList( metaSecurity, aclHolder.getACLs( ) );

		IOUtil.writeInt( metaSecurity, aclHolder.getLevels( ).size( ) );
		for ( LevelACLHolder holder : aclHolder.getLevels( ) )
			saveLevelMetaACLs( holder, metaSecurity );
	}
	 /**
	 * Load dimension meta ACLs.
	 * @param metaSecurity
	 * @return
	 * @throws DataException
	 * @throws IOException
	 */
	public static DimensionACLHolder loadDimensionMetaACLs(
			DataInputStream metaSecurity ) throws DataException, IOException
	{
		String dimName = IOUtil.readString( metaSecurity );
		List<Integer> acls = IOUtil.readList( metaSecurity );
		DimensionACLHolder holder = new DimensionACLHolder( acls, dimName );
		int noOfLevels = IOUtil.readInt( metaSecurity );
		for ( int i = 0; i < noOfLevels; i++ )
			holder.addLevel( loadLevelMetaACLs( metaSecurity ) );
		return holder;
	}
	
	 /**
	 * Save level ACLs and member ACLs into stream.
	 * @param aclHolder
	 * @param metaSecurity
	 * @throws DataException
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	private static void saveLevelMetaACLs( LevelACLHolder aclHolder,
			DataOutputStream metaSecurity ) throws DataException, IOException
	{
		// After the level's name and ACL list come an int member count and, for each member, a
		// name and an ACL list.
		IOUtil.writeString( metaSecurity, aclHolder.getName( ) );
		IOUtil.writeList( metaSecurity, aclHolder.getACLs( ) );

		List<MemberACLHolder> members = aclHolder.getMemberHolders( );
		IOUtil.writeInt( metaSecurity, members.size( ) );
		for ( MemberACLHolder memberHolder : members )
		{
			IOUtil.writeString( metaSecurity, memberHolder.getName( ) );
			IOUtil.writeList( metaSecurity, memberHolder.getACLs( ) );
		}
	}
	
	private static LevelACLHolder loadLevelMetaACLs(
			DataInputStream metaSecurity ) throws DataException, IOException
	{
		String name = IOUtil.readString( metaSecurity );
		List<Integer> acls = IOUtil.readList( metaSecurity );
		LevelACLHolder result = new LevelACLHolder( acls, name );
		int memberSize = IOUtil.readInt( metaSecurity );
		// The member flag is set only when at least one member entry was saved.
		if ( memberSize > 0 )
		{
			result.setHasMemberACL( true );
		}
		for ( int i = 0; i < memberSize; i++ )
		{
			String memberValue = IOUtil.readString( metaSecurity );
			List<Integer> memberAcls = IOUtil.readList( metaSecurity );
			MemberACLHolder member = new MemberACLHolder( memberAcls,
					memberValue );
			result.addMemberACLHolder( member );
		}
		return result;
	}
	
	/**
	 * Save measure ACLs into stream.
	 * @param measure
	 * @param metaSecurity
	 * @throws DataException
	 * @throws IOException
	 */
	private static void saveMeasureMetaACLs( MeasureACLHolder measure,
			DataOutputStream metaSecurity ) throws DataException, IOException
	{
		IOUtil.writeString( metaSecurity, measure.getName( ) );
		IOUtil.writeList( metaSecurity, measure.getACLs( ) );

	}

	/**
	 * Reads the name and ACL list in the order saveMeasureMetaACLs writes them.
	 */
	private static MeasureACLHolder loadMeasureMetaACLs(
			DataInputStream metaSecurity ) throws DataException, IOException
	{
		String name = IOUtil.readString( metaSecurity );
		List<Integer> acls = IOUtil.readList( metaSecurity );
		return new MeasureACLHolder( acls, name );
	}
	
	/**
	 * Save data set level and column level ACL indexes into stream.
	 * @param session
	 * @param metaSecurity
	 * @param dataSetACL
	 * @param metaACLs
	 * @param existingACLs
	 * @throws DataException
	 * @throws IOException
	 */
	public static void saveTableMetaACLs( DataEngineSession session, DataOutputStream metaSecurity,
			List<String> dataSetACL, Map<String, List<String>> metaACLs,
			Map<String, Integer> existingACLs ) throws DataException,
			IOException
	{
		// Both parts store ACL indexes from existingACLs, which must hold every name in dataSetACL
		// and metaACLs, since each looked-up Integer is unboxed to an int. Example: dataSetACL
		// [HR] with HR->0 writes 1 and then 0.
		IOUtil.writeInt( metaSecurity, dataSetACL.size( ) );
		for ( int i = 0; i < dataSetACL.size( ); i++ )
		{
			IOUtil.writeInt( metaSecurity,
					existingACLs.get( dataSetACL.get( i ) ) );
		}
		// Next come a column count and, for each column, its name, an ACL count and the indexes;
		// loadTableDataSetColumnACLs reads this back.
		IOUtil.writeInt( metaSecurity, metaACLs.size( ) );
		for ( java.util.Map.Entry<String, List<String>> entry : metaACLs.entrySet( ) )
		{
			List<String> currentACLs = entry.getValue( );
			IOUtil.writeString( metaSecurity, entry.getKey( ) );
			IOUtil.writeInt( metaSecurity, currentACLs.size( ) );
			for ( String aclName : currentACLs )
			{
				IOUtil.writeInt( metaSecurity, existingACLs.get( aclName ) );
			}
		}
	}
	
	
	
	
	/**
	 * Builds a name-to-index map from the data object stored as ACLCollection in the storage,
	 * which must be a Map of strings to integers; with nothing stored, the map is empty.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Integer> getACLMap( SecuredDataMartStorage storage ) throws DataException
	{
		Object savedACLObject = storage.getDataObject( "ACLCollection", null, null );
		Map<String, Integer> allAcls = new HashMap<String, Integer>( );
		if ( savedACLObject != null )
		{
			for ( Map.Entry<String, Integer> entry : (Set<Map.Entry<String, Integer>>) ( (Map) savedACLObject ).entrySet( ) )
			{
				// A null key cannot be normalized and is copied unchanged.
				if ( entry.getKey( ) != null )
				{
					// Keys are upper-cased and trimmed to match names from getMergedACLs; if two
					// saved keys normalize to the same name, the later one in iteration order
					// wins.
					allAcls.put( entry.getKey( ).toUpperCase( ).trim( ),
							entry.getValue( ) );
				}
				else
				{
					allAcls.put( entry.getKey( ), entry.getValue( ) );
				}
			}
		}
		
		return allAcls;
	}

	public static String ALL_ACL = "__all";
	/**
	 * Key under which loadTableDataSetColumnACLs stores the data-set-level list alongside the
	 * column lists.
	 */
	public static String DATASET_KEY = "__DATASET";
}
