/*
 * Writes a query's computed binding values into report document streams, one row at a time. The
 * constructor opens the streams and decides which bindings are stored. saveStart writes the query
 * definition unless this is a subquery. saveExpressionRow is then called per row with rising
 * indexes. saveFinish pads, backfills the row count and writes expression metadata. The value
 * stream holds a header (row count, binding info, info length) and then one record per row. The
 * row-length stream holds one long offset per row, counted from just after the header.
 */
package com.obvivio.birt.data.linkeddatamodel.service.tabular.document;

import com.obvivio.birt.data.linkeddatamodel.service.tabular.ILinkedDataResult;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.birt.core.archive.RAOutputStream;
import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.util.IOUtil;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IBaseExpression;
import org.eclipse.birt.data.engine.api.IBaseQueryDefinition;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.api.IQueryDefinition;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefnDelegator;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.document.QueryDefnIOUtil;
import org.eclipse.birt.data.engine.impl.document.QueryResultInfo;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;
import org.eclipse.birt.data.engine.impl.document.viewing.ExprMetaUtil;

public class LinkedDataRDSave
{
	/**
	 * Stored in place of any value that is a BirtException, so the row records an error marker
	 * instead of the exception object.
	 */
	public static Integer EXCEPTION_INDICATOR = new Integer( Integer.MAX_VALUE - 100 );

	private DataEngineContext context;
	private IBaseQueryDefinition queryDefn;

	private StreamManager streamManager;

	private String bundleVersion;

	private DataOutputStream rowExprsDos;
	private DataOutputStream rowLenDos;
	private RAOutputStream rowExprsOutStream;
	private RAOutputStream rowLenOutStream;
	
	private Set<String> exprNameSet;
	private Map<String,String> directColumnReferenceBinding;
	private Map<String,Integer> bindingDataType;
		
	/**
	 * Index of the last row written; -1 means none yet, so the first gap check starts from row 0.
	 */
	private int lastRowIndex = -1;
	/**
	 * Byte offset of the next row record within the row area; it grows by each record's length and
	 * is logged to the row-length stream.
	 */
	private long currentOffset;
	/**
	 * True while the header is still unwritten; prepareExprWrite clears it so the header is
	 * written exactly once.
	 */
	private boolean exprWriteInitialized = true;

	public LinkedDataRDSave( DataEngineContext context,
			IBaseQueryDefinition queryDefn, ILinkedDataResult resultSet,
			QueryResultInfo queryResultInfo ) throws DataException
	{
		this.bundleVersion = context.getBundleVersion( );
		this.queryDefn = queryDefn;
		this.streamManager = new StreamManager( context, queryResultInfo );
		this.context = context;
		initExprSaveStuff( resultSet );
	}

	/**
	 * Rows must arrive in increasing index order. Skipped indexes become empty records first, then
	 * this row's offset is logged and currentOffset advances by its byte size.
	 */
	public void saveExpressionRow( int currentIndex,
			Map<String, Object> values ) throws DataException
	{
		try
		{
			prepareExprWrite( );
			saveNullRowsBetween( lastRowIndex, currentIndex );

			int rowBytes = saveExprValue( values );

			IOUtil.writeLong( rowLenDos, currentOffset );
			currentOffset += rowBytes;
			lastRowIndex = currentIndex;
		}
		catch ( IOException e )
		{
			throw new DataException( "data.engine.SaveReportDocumentError",
					e,
					"Result Data" );
		}
	}
	
	/**
	 * Serialises one row into a buffer to learn its length before copying it out. Values are
	 * written in exprNameSet iteration order, which matches the header because both iterate the
	 * same set. A binding missing from values is written as null.
	 */
	private int saveExprValue( Map<String, Object> values ) throws DataException
	{
		ByteArrayOutputStream tempBaos = new ByteArrayOutputStream( );
		BufferedOutputStream tempBos = new BufferedOutputStream( tempBaos );
		DataOutputStream tempDos = new DataOutputStream( tempBos );

		try
		{
			IOUtil.writeInt( tempDos, exprNameSet.size( ) );

			Object key, value;
			for ( Iterator<String> it = exprNameSet.iterator( ); it.hasNext( ); )
			{
				key = it.next( );
				value = values.get( key );

				if ( value instanceof BirtException )
					value = EXCEPTION_INDICATOR;
				IOUtil.writeObject( tempDos, value );
			}

			tempDos.flush( );
			tempBos.flush( );
			tempBaos.flush( );

			byte[] bytes = tempBaos.toByteArray( );
			int rowBytes = bytes.length;

			IOUtil.writeRawBytes( rowExprsDos, bytes );

			tempBaos = null;
			tempBos = null;
			tempDos = null;
			return rowBytes;
		}
		catch ( IOException e )
		{
			throw new DataException( "data.engine.SaveReportDocumentError",
					e,
					"Result Data" );
		}
	}
	
	/**
	 * Called from both saveExpressionRow and saveFinish, so the header exists even when no row was
	 * ever saved.
	 */
	private void prepareExprWrite( ) throws DataException
	{
		if ( !exprWriteInitialized )
				return;
		exprWriteInitialized = false;

		try
		{
			// placeholder for the row count, overwritten in saveFinish
			IOUtil.writeInt( rowExprsDos, -1 );

			Map<String, String> map = new HashMap<String, String>( );
			String value;
			for ( Iterator<String> it = exprNameSet.iterator( ); it.hasNext( ); )
			{
				value = it.next( );
				map.put( value, value );
			}
			
			int rowBytes = saveExprInfo( );
			// The info block's length follows the block itself, after the -1 row count
			// placeholder.
			IOUtil.writeInt( rowExprsDos, rowBytes );
		}
		catch ( IOException e )
		{
			throw new DataException( "data.engine.SaveReportDocumentError",
					e );
		}

	}
	
	/**
	 * Writes end - start - 1 empty records, each a 4-byte int 0. Example: start -1 and end 2
	 * writes rows 0 and 1, offsets 0 and 4, leaving currentOffset at 8.
	 */
	private void saveNullRowsBetween( int start, int end ) throws IOException
	{
		for ( int i = 0; i < end - start - 1; i++ )
		{
			IOUtil.writeInt( rowExprsDos, 0 );

			IOUtil.writeLong( rowLenDos, currentOffset );
			currentOffset += 4;
		}
	}
	
	/**
	 * Header layout: the count and the name and data type of each stored binding, then the count
	 * and the binding name, column name and type of each direct column reference. Returns the byte
	 * length written.
	 */
	private int saveExprInfo() throws DataException
	{
		ByteArrayOutputStream tempBaos = new ByteArrayOutputStream( );
		BufferedOutputStream tempBos = new BufferedOutputStream( tempBaos );
		DataOutputStream tempDos = new DataOutputStream( tempBos );

		try
		{
			IOUtil.writeInt( tempDos, exprNameSet.size( ) );

			Object key, value;
			for ( Iterator<String> it = exprNameSet.iterator( ); it.hasNext( ); )
			{
				key = it.next( );
	
				IOUtil.writeObject( tempDos, key );
				IOUtil.writeInt( tempDos,bindingDataType.get( key ));
			}
			
			IOUtil.writeInt( tempDos, directColumnReferenceBinding.size( ) );
			
			for ( Iterator<String> it = directColumnReferenceBinding.keySet().iterator( ); it.hasNext( ); )
			{
				key = it.next( );
				value = directColumnReferenceBinding.get( key );
				
				IOUtil.writeObject( tempDos, key );
				IOUtil.writeObject( tempDos, value );
				IOUtil.writeInt( tempDos,bindingDataType.get( key ));
			}

			tempDos.flush( );
			tempBos.flush( );
			tempBaos.flush( );

			byte[] bytes = tempBaos.toByteArray( );
			int rowBytes = bytes.length;

			IOUtil.writeRawBytes( rowExprsDos, bytes );

			tempBaos = null;
			tempBos = null;
			tempDos = null;
			return rowBytes;
		}
		catch ( IOException e )
		{
			throw new DataException( "data.engine.SaveReportDocumentError",
					e, "Result Data" );
		}
	}
	
	/**
	 * Opens the value and row-length streams and classifies every binding. Data types are recorded
	 * for all bindings, even those not stored.
	 */
	private void initExprSaveStuff( ILinkedDataResult resultSet) throws DataException
	{
		rowExprsOutStream = (RAOutputStream) streamManager.getOutStream(
				DataEngineContext.EXPR_VALUE_STREAM,
				StreamManager.ROOT_STREAM,
				StreamManager.SELF_SCOPE );

		rowExprsDos = new DataOutputStream( rowExprsOutStream);

		rowLenOutStream = (RAOutputStream) streamManager.getOutStream(
				DataEngineContext.EXPR_ROWLEN_STREAM,
				StreamManager.ROOT_STREAM,
				StreamManager.SELF_SCOPE );
		
		rowLenDos = new DataOutputStream( rowLenOutStream );
		
		directColumnReferenceBinding = new HashMap<String, String>();
		exprNameSet = new HashSet<String>();
		bindingDataType = new HashMap<String, Integer>();
		Iterator<?> iterator = queryDefn.getBindings().keySet().iterator();
		while( iterator.hasNext() )
		{
			String key = iterator.next().toString();
			IBinding binding = (IBinding)queryDefn.getBindings().get( key );
			
			// Only in generation mode and only for bindings without aggregation is a direct column
			// reference recorded.
			if ( queryDefn instanceof IQueryDefinition
					&& context.getMode( ) == DataEngineContext.MODE_GENERATION
					&& binding.getAggregatOns( ).size( ) == 0
					&& binding.getAggrFunction( ) == null )
			{
				IBaseExpression expr = binding.getExpression( );
				if( expr instanceof IScriptExpression){
					String expression = ((IScriptExpression)expr).getText();
					String dataSetColumnName = getDataSetColumnName( expression );
					// A null column name means the expression is not a plain data set column
					// reference, or it failed to parse.
					if( dataSetColumnName != null )
						directColumnReferenceBinding.put(binding.getBindingName( ), dataSetColumnName);
				}
			}
			
			// A summary query stores every binding; otherwise only bindings the result set has a
			// column for are stored.
			if( resultSet.hasColumn( key ) || ((IQueryDefinition) queryDefn).isSummaryQuery()){
				exprNameSet.add( binding.getBindingName( ) );
			}

			bindingDataType.put(binding.getBindingName( ), binding.getDataType( ));
		}
		
		// In update mode, non-summary queries also store an internal row id binding typed as an
		// integer.
		if ( context.getMode( ) == DataEngineContext.MODE_UPDATE
				&& ( !( queryDefn instanceof IQueryDefinition ) || !( (IQueryDefinition)queryDefn ).isSummaryQuery( ) ) )
		{
			exprNameSet.add( "_$$_dte_inner_row_id_$$_" );
			bindingDataType.put( "_$$_dte_inner_row_id_$$_",
					DataType.INTEGER_TYPE );
		}
	}
	
	/**
	 * Turns a parse failure into null so one bad expression does not stop the save.
	 */
	private String getDataSetColumnName( String expr )
	{
		try
		{
			return ExpressionUtil.getColumnName( expr );
		}
		catch ( BirtException e )
		{
			return null;
		}
	}
	
	/**
	 * Fills empty rows up to currentIndex, then seeks to the start to replace the -1 placeholder
	 * with currentIndex + 1. Example: a last saved row of 4 and saveFinish(4) writes a count of 5.
	 * The streams are closed afterwards, so no more rows can follow.
	 */
	public void saveFinish( int currentIndex ) throws DataException
	{
		prepareExprWrite( );
		try
		{
			saveNullRowsBetween( lastRowIndex, currentIndex );
			rowExprsDos.flush( );
			rowLenDos.flush( );

			this.rowExprsOutStream.seek( 0 );
			IOUtil.writeInt( rowExprsOutStream, currentIndex + 1 );

			saveForIV( );
			
			rowExprsDos.close( );
			rowLenDos.close( );
		}
		catch ( IOException e )
		{
			throw new DataException( "data.engine.SaveReportDocumentError",
					e,
					"Result Data" );
		}
	}
	
	public void saveStart() throws DataException
	{
		// Subqueries skip the definition stream.
		if ( !streamManager.isSubquery( ) )
		{
			saveQueryDefn( );
		}
	}
	
	private void saveQueryDefn( ) throws DataException
	{
		// Unwraps a delegator and keeps the base query in the field, so the metadata written later
		// in saveFinish also uses the base query.
		if ( queryDefn instanceof QueryDefnDelegator )
			queryDefn = ( (QueryDefnDelegator) queryDefn ).getBaseQuery( );

		OutputStream outputStream = streamManager.getOutStream( DataEngineContext.QUERY_DEFN_STREAM,
				StreamManager.ROOT_STREAM,
				StreamManager.SELF_SCOPE );

		QueryDefnIOUtil.saveBaseQueryDefn( outputStream,
				queryDefn,
				streamManager.getVersion( ),
				bundleVersion );

		try
		{
			outputStream.close( );
		}
		catch ( IOException e )
		{
			throw new DataException( "data.engine.SaveReportDocumentError",
					e );
		}
	}
	
	/**
	 * Writes metadata for every binding name of the query, not just the stored ones in
	 * exprNameSet.
	 */
	private void saveForIV( ) throws DataException
	{
		saveExprMetadata( getExprNameSet( ) );
	}
	
	private Set<String> getExprNameSet( )
	{
		Set<String> set = new HashSet<String>( );
		Iterator<?> itr = queryDefn.getBindings( ).keySet( ).iterator( );
		while ( itr.hasNext( ) )
		{
			set.add( (String) itr.next( ) );
		}

		return set;
	}
	
	/**
	 * Opens the expression metadata stream, writes the info through ExprMetaUtil, and closes it.
	 */
	public void saveExprMetadata( Set<String> exprNameSet ) throws DataException
	{
		OutputStream outputStream = streamManager.getOutStream( DataEngineContext.EXPR_META_STREAM,
				StreamManager.ROOT_STREAM,
				StreamManager.SELF_SCOPE );

		ExprMetaUtil.saveExprMetaInfo(queryDefn, exprNameSet, outputStream );

		try
		{
			outputStream.close( );
		}
		catch ( IOException e )
		{
			throw new DataException( "data.engine.SaveReportDocumentError",
					e );
		}
	}
	
}
