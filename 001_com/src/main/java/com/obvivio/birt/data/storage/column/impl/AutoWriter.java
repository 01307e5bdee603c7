/*
 * Writes one column by first watching its values to choose a storage layout, then handing later
 * values to a writer of that layout. While the mode is DETECT, put only counts rows and feeds each
 * value to a dictionary populator. setMode(PERSIST) compares the distinct-to-row ratio with the
 * threshold and builds either a run-length block writer over the populated dictionary or a raw
 * writer. After that switch put forwards to the chosen writer, and close releases the dictionary
 * and then the writer.
 */
package com.obvivio.birt.data.storage.column.impl;

import com.obvivio.birt.data.storage.column.ColumnStoreFactory;
import com.obvivio.birt.data.storage.column.DictionaryPopulatorFactory;
import com.obvivio.birt.data.storage.column.IAutoWriter;
import com.obvivio.birt.data.storage.column.IColumnStoreMetadata;
import com.obvivio.birt.data.storage.column.IDictionaryPopulator;
import com.obvivio.birt.data.storage.column.IValueWriter;
import com.obvivio.birt.data.storage.column.block.BlockFactory;
import com.obvivio.birt.data.storage.column.block.IBlockMetadata;
import com.obvivio.birt.data.storage.column.block.IDictionary;
import com.obvivio.birt.data.storage.column.util.PositiveIntegerUtil;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;

public class AutoWriter implements IAutoWriter
{
	private float threshold;
	private String name;
	private Class<?> datatype;
	private IValueWriter writer;
	private StreamManager streamMgr;
	private IDictionary dictionary;
	/**
	 * Rows seen while detecting, used as the denominator of the distinct ratio.
	 */
	private int count;
	private IValueWriter.Mode mode;
	/**
	 * Storage kind. It starts as AUTO, setType can preset it, and setMode replaces AUTO with the
	 * kind it chooses.
	 */
	private short type;
	private IDictionaryPopulator dictionaryCreator;
	
	public AutoWriter( StreamManager manager, String fieldName,
			Class<?> dataType, Map<String, Object> options  ) throws DataException
	{
		this.streamMgr = manager;
		this.datatype = dataType;
		this.name = fieldName;
		this.mode = IValueWriter.Mode.DETECT;
		// When the option is absent the ratio defaults to 0.5.
		this.threshold = options.get( COMPRESS_THREHOLD ) == null ? DEFAULT_THREHOLD : (Float)options.get( COMPRESS_THREHOLD );
		this.datatype = dataType;
		this.count = 0;
		this.dictionaryCreator = DictionaryPopulatorFactory.createDictionaryPopulator( this.streamMgr, this.name, datatype, 1000 );
		this.type = IColumnStoreMetadata.AUTO;
	}
	
	public void put( Object obj ) throws DataException
	{
		if( this.mode == IValueWriter.Mode.DETECT )
		{
			count++;
			this.dictionaryCreator.put( obj );
		}
		else
		{
			// Reached only after setMode(PERSIST) has assigned writer; before that the writer
			// field is null.
			writer.put( obj );
		}
	}
	
	public void close( ) throws DataException
	{
		// The dictionary is closed before the writer; both helpers skip a null member and clear
		// the field afterwards.
		closeDictionary( );
		closeWriter( );
	}
	
	public int getDistinctCount( ) throws DataException
	{
		// Any failure from the populator is printed and rethrown wrapped in a DataException.
		try
		{
			return this.dictionaryCreator.getDictionarySize( );
		}
		catch ( Exception e )
		{
			e.printStackTrace( );
			throw new DataException( e.getLocalizedMessage( ), e );
		}
	}
	
	private void populateDictionary( ) throws DataException
	{
		this.dictionary = dictionaryCreator.getDictionary( );
	}
	
	public void setMode( IValueWriter.Mode mode ) throws DataException
	{
		switch( mode )
		{
			case PERSIST:
				if( type == IColumnStoreMetadata.AUTO )
				{
					//TODO: use a better metric for range query performance
					int n = getDistinctCount( );
					// Example: 300 distinct values over 1000 rows gives 0.3, which passes a 0.5
					// threshold and selects run-length encoding. With no rows, count is zero and
					// the ratio is NaN or infinite, so the test fails and the raw branch runs.
					float percent = n/(float)count;
					if( percent <= threshold)
					{
						Map<String, Object>options = new HashMap<String, Object>();
						short valueEncodeSize = PositiveIntegerUtil.getEncodeLength( n );
						// Run length and value code share four bytes, so a two-byte value code
						// leaves a two-byte run length.
						short runLengthSize = ( short )( 4 - valueEncodeSize );
						
						// 0 for implicit run length, skip field size should be 2 
						runLengthSize = runLengthSize == 0 ? 2 : runLengthSize;
						options.put( "RUNLENGTH_SIZE", runLengthSize );
						options.put( "VALUE_SIZE", valueEncodeSize );
						type = IColumnStoreMetadata.RLE_ENCODE_BLOCK;
						// The dictionary is taken from the populator before the block writer is
						// built. That writer therefore looks codes up in it instead of creating
						// its own.
						populateDictionary( );
						IBlockMetadata meta = BlockFactory.createBlockMetadata( this.streamMgr, name, BlockFactory.RUN_LENGTH_ENCODING, BlockFactory.DEFAULT_BLOCK_SIZE, datatype );
						meta.setBlockDesc( BlockFactory.createBlockDesciptor( meta, options ) );
						this.writer = new BlockWriter( streamMgr, name, datatype, dictionary, meta );
					}
					else
					{
						type = IColumnStoreMetadata.RAW_BLOCK;
						this.writer = ColumnStoreFactory.createWriter( type, this.streamMgr, name, datatype);
						closeDictionary( );
					}
				}
				else
				{
					// A type preset through setType skips the ratio test and goes straight to the
					// factory.
					this.writer = ColumnStoreFactory.createWriter( type, this.streamMgr, name, datatype);
					closeDictionary( );
				}
				this.mode = IValueWriter.Mode.PERSIST;
				break;
			// Any other mode leaves the writer and the current mode unchanged.
			default:
				break;
		}
	}
	
	private void closeDictionary( ) throws DataException
	{
		if( this.dictionary != null )
		{
			this.dictionary.close( );
		}
		this.dictionary = null;
	}
	
	private void closeWriter( ) throws DataException
	{
		if( this.writer != null )
		{
			this.writer.close( );
		}
		this.writer = null;
	}

	public short getType( )
	{
		return type;
	}

	public void setType( short type )
	{
		this.type = type;
	}

	public IValueWriter.Mode getMode( )
	{
		return mode;
	}

}
