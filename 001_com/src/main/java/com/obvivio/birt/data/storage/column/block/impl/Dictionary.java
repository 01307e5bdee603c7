package com.obvivio.birt.data.storage.column.block.impl;

import com.obvivio.birt.data.storage.column.ColumnStoreFactory;
import com.obvivio.birt.data.storage.column.IColumnStoreMetadata;
import com.obvivio.birt.data.storage.column.IValueReader;
import com.obvivio.birt.data.storage.column.IValueWriter;
import com.obvivio.birt.data.storage.column.block.IDictionary;
import com.obvivio.birt.data.storage.column.impl.DummyWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.birt.data.engine.api.ICloseListener;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;

/**
 * Dictionary is used to maintain mapping information between original value
 * and encoded code. Depending on its mode it encodes values to codes, decodes
 * codes to values, or updates an existing on-disk dictionary.
 */
public class Dictionary implements IDictionary {
	/**
	 * Default size of cache for value associated with key.
	 */
	public static final int DEFAULT_CACHE_SIZE = 13;
	
	/**
	 * Cache size
	 */
	private int cacheSize;
	
	/**
	 * Name of this dictionary
	 */
	protected String name;
	
	/**
	 * Data type
	 */
	protected Class<?> datatype;
	
	/**
	 * Hash map for values to encoded codes
	 */
	protected Map<Object, Object> eMap;
	
	/**
	 * Cache for decode mode
	 */
	protected Map<Object, Object> vMap;
	
	/**
	 * Output stream for encoded value
	 */
	protected IValueWriter eCodeWriter;
	
	/**
	 * Counter of values
	 */
	protected int eCode;
	
	/**
	 * Input stream for encoded value
	 */
	private IValueReader eCodeReader;
	
	/**
	 * Stream manager
	 */
	private StreamManager streamMgr;
	
	/**
	 * Current dictionary mode. 
	 */
	private short mode;
	
	/**
	 * @param manager
	 * @param fieldName
	 * @param dataType
	 * @param mode
	 * @param cacheSize
	 * @throws DataException
	 */
	public Dictionary( StreamManager manager, String fieldName, Class<?> dataType, short mode, int cacheSize ) throws DataException {
		// The stream name is derived from the field name, so two dictionaries for the same field
		// share one on-disk stream.
		this.name = fieldName + "/diction";
		this.datatype = dataType;
		this.streamMgr = manager;
		// Zero or negative sizes fall back to the default, so the decode cache always has a
		// positive limit.
		this.cacheSize = cacheSize <= 0 ? DEFAULT_CACHE_SIZE : cacheSize;
		this.mode = mode;
		
		// initialize internal state according to the mode
		switch ( mode ) {
			// Mode 1 reads codes back, so it opens the reader and gives writes a writer that does
			// not persist them.
			case MODE_DECODE: // decode values from the on-disk codes
				this.eCodeReader = createValueReader( );
				this.eCodeWriter = new DummyWriter( );
				getDecodeMap( );
				break;
				
			// Mode 2 assigns codes in memory only; the writer does not persist values.
			case MODE_ENCODE: // When this mode is on, it actually encode values.
				this.eCode = 0;
				getEncodeMap( );
				this.eCodeWriter = new DummyWriter( );
				break;
			
			// Mode 3 assigns codes and persists each new value, so its position in the stream
			// equals its code.
			case MODE_ENCODE_PERSIST: // When this mode is on, it actually encode values.
				this.eCode = 0;
				getEncodeMap( );
				this.eCodeWriter = createValueWriter( );
				break;
			
			default:
				// Mode 4 is not accepted here, so a dictionary can only be switched to update mode
				// through setMode.
				reportInvalidMode( mode );
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.obvivio.birt.data.storage.column.block.IDictionary#put(java.lang.Object)
	 */
	public Object put( Object value ) throws DataException {	
		return put0( value );
	}
	
	/**
	 * @param value
	 * @throws DataException 
	 */
	protected Object put0( Object value ) throws DataException {
		// A value seen before keeps its first code; duplicates never grow the dictionary or the
		// stream.
		Object c = eMap.get( value );
		if ( c != null ) {
			return c;
		}
		
		int code = eCode;
		// The value is written in the same order as codes are handed out, so code n is the n-th
		// value in the stream.
		eMap.put( value, eCode );
		eCodeWriter.put( value );
		
		eCode ++; // increase the counter
		return code;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.obvivio.birt.data.storage.column.block.IDictionary#getCode(java.lang.Object)
	 */
	public Object getCode( Object value ) {
		Object c  = eMap.get( value );
		if( c == null ) {
			// Unknown values yield -1 rather than null; RLEBlock.checkData rejects negative codes.
			return -1;
		}
		return c;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.obvivio.birt.data.storage.column.block.IDictionary#getValue(java.lang.Object)
	 */
	public Object getValue( Object code ) throws DataException {
		try {
			Object v = getDecodeMap( ).get( code );
			if( v == null ) {
				// On a cache miss the code is used as a position in the stream, so it must be an
				// Integer within the stored count.
				v = eCodeReader.get( (Integer) code );
				getDecodeMap( ).put( code, v );
			}
			return v;
		} catch ( Exception e ) {
			throw new DataException(e.getLocalizedMessage(), e );
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvivio.birt.data.storage.column.block.IDictionary#close()
	 */
	public void close( ) throws DataException {
		try {
			if (eCodeWriter != null) {
				eCodeWriter.close();
				eCodeWriter = null;
			}

			if (eCodeReader != null) {
				eCodeReader.close();
				eCodeReader = null;
			}

			if (eMap != null) {
				// A map that holds resources of its own is closed instead of just cleared.
				if (eMap instanceof ICloseListener) {
					((ICloseListener) eMap).close();
				} else {
					eMap.clear();
				}
				eMap = null;
			}

			if (vMap != null) {
				vMap.clear();
				vMap = null;
			}
		} catch ( IOException ex ) {
			throw new DataException(ex.getLocalizedMessage(), ex);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvivio.birt.data.storage.column.block.IDictionary#getSize()
	 */
	public int getSize() {
		if( eMap != null ) {
			return eMap.size( );
		}
		// Without an encode map (decode mode), the size comes from the number of values stored in
		// the stream.
		return this.eCodeReader.getCount( );
	}
	
	
	/**
	 * @return encode map
	 * @throws DataException
	 */
	private Map<Object, Object> getEncodeMap( ) throws DataException {
		if( eMap == null ) {
			eMap = createEncodeMap( cacheSize, datatype );
		}
		return eMap;
	}
	
	/**
	 * @return decode map
	 * @throws DataException
	 */
	private Map<Object, Object> getDecodeMap( ) throws DataException {
		if( vMap == null ) {
			vMap = createDecodeMap( cacheSize, datatype );
		}
		return vMap;
	}
	
	/**
	 * Create a map for decoding. Subclass can override this method to get custom decoding map. It cannot
	 * guarantee map capacity. Map may start with LRU algorithm if its capacity exceeds.
	 * 
	 * @param cacheSize
	 * @param datatype
	 * @return map for decoding
	 */
	protected Map<Object, Object> createDecodeMap( int cacheSize, Class<?> datatype ) {
		return new SimpleDecodeMap<Object, Object>( cacheSize );
	}	
	
	/**
	 * Create a map for encoding. Subclass can override this method to get custom encoding map.
	 * 
	 * @param cacheSize
	 * @param datatype
	 * @return map for encoding
	 * @throws DataException
	 */	
	protected Map<Object, Object> createEncodeMap( int cacheSize, Class<?> datatype ) throws DataException {
		return new HashMap<Object, Object>();
	}		

	/*
	 * (non-Javadoc)
	 * @see com.obvivio.birt.data.storage.column.block.IDictionary#setMode(short)
	 */
	public void setMode( short mode ) throws DataException {
		// Setting the current mode again keeps the open streams and codes as they are.
		if( this.mode == mode )
			return;	

		this.mode = mode;
		// Streams from the old mode are closed first, which also flushes a writer before the same
		// stream is reopened.
		savePreviousState( );	

		// initialize internal state according to the mode
		switch ( mode ) {
			case MODE_DECODE: // decode values from the on-disk codes
				this.eCodeReader = createValueReader( );
				this.eCodeWriter = new DummyWriter( );
				break;
				
			case MODE_ENCODE: // When this mode is on, it actually encode values.
				this.eCode = 0;
				dropEncodeMap( );
				getEncodeMap( );
				this.eCodeWriter = new DummyWriter( );
				break;
				
			case MODE_ENCODE_PERSIST: // When this mode is on, it actually encode values.
				this.eCode = 0;
				dropEncodeMap( );
				getEncodeMap( );
				this.eCodeWriter = createValueWriter( );
				break;
				
			case MODE_ENCODE_UPDATE: // update an existing on-disk dictionary
				// Existing values are loaded first so new codes continue after the stored ones,
				// and the old reader is handed to the writer for appending.
				loadEncodedMap( );
				
				if (eCodeWriter != null) {
					this.eCodeWriter.close();
				}
				this.eCodeWriter = createValueWriter( this.eCodeReader );
				break;
				
			default:
				reportInvalidMode( mode );
		}
	}
	
	/**
	 * Save previous state before changing to new mode
	 * @throws DataException 
	 */
	private void savePreviousState() throws DataException {
		if( this.eCodeWriter != null ) {
			this.eCodeWriter.close();
			this.eCodeWriter = null;
		}
		if( this.eCodeReader != null ) {
			this.eCodeReader.close( );
			this.eCodeReader = null;
		}
	}

	/**
	 * Drops the codes handed out before, since encoding starts again at code 0
	 * @throws DataException
	 */
	private void dropEncodeMap( ) throws DataException {
		try {
			if (eMap instanceof ICloseListener) {
				((ICloseListener) eMap).close();
			}
			eMap = null;
		} catch ( IOException ex ) {
			throw new DataException(ex.getLocalizedMessage(), ex);
		}
	}

	/**
	 * Report an error fore invalid mode settings
	 * @param mode
	 * @throws DataException
	 */
	private void reportInvalidMode( short mode ) throws DataException {
		throw new DataException( "Invalid dictionary mode: " + mode );
	}

	/**
	 * @throws DataException
	 */
	private void loadEncodedMap( ) throws DataException {
		if( this.eCodeReader == null ) {
			this.eCodeReader = createValueReader( );
		}		

		getEncodeMap( );
		// Codes are stream positions: the value read at index i gets code i.
		for ( int i = 0; i < eCodeReader.getCount( ); i++ ) {
			eMap.put( createEncodeMapKey( eCodeReader.get( i ) ), i );
		}
		eCode = eCodeReader.getCount( ); // Start at next entry.
	}
	
	/**
	 * @param key
	 * @return original key for encoded map
	 * @throws DataException
	 */
	protected Object createEncodeMapKey( Object key ) throws DataException {
		// Subclasses can convert stored values into the key form used by put; the default uses
		// them unchanged.
		return key;
	}	

	/**
	 * @return code stream writer
	 * @throws DataException
	 */
	private IValueWriter createValueWriter( ) throws DataException {
		return ColumnStoreFactory.createWriter( IColumnStoreMetadata.NORMAL, streamMgr, name, datatype );
	}
	
	/**
	 * @param eCodeStream
	 * @return code stream writer
	 * @throws DataException
	 */
	private IValueWriter createValueWriter( IValueReader eCodeStream ) throws DataException {
		return ColumnStoreFactory.createWriter( eCodeStream );
	}

	/**
	 * @return code input stream
	 * @throws DataException
	 */
	private IValueReader createValueReader( ) throws DataException {
		return ColumnStoreFactory.createReader( IColumnStoreMetadata.NORMAL, streamMgr, name, datatype );
	}

	/**
	 * Cached decode map. All logics reside inside super class.
	 * 
	 * @param <K>
	 * @param <V>
	 */
	static class SimpleDecodeMap<K,V> extends LinkedHashMap<K,V> {
		private static final long serialVersionUID = 1L;
		
		private int limit = Integer.MAX_VALUE;
		
		SimpleDecodeMap( int cacheSize ) {
			// Access order true makes this an LRU cache: reads move an entry to the newest end.
			super( cacheSize, 0.75f, true );
			limit = cacheSize;
		}
		
	    @Override
	    protected boolean removeEldestEntry( Map.Entry<K, V> eldest ) {
	        // if the map size reaches the limit, remove eldest
	        if ( size( ) >= limit ) {
	            return true;
	        }
	        return false;
	    }
	}
}
