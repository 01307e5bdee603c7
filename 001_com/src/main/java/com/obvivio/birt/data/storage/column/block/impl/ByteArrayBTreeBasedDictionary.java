/*
 * A Dictionary in persist-encode mode whose encode map is a BTreeMap from byte arrays to integer
 * codes, with a key size taken from the column type. put0 looks a value up by its bytes. A new
 * value is written through the code writer and takes the next code; an existing one keeps its
 * code.
 */
package com.obvivio.birt.data.storage.column.block.impl;

import com.obvivio.birt.data.storage.column.block.IDictionary;
import com.obvivio.birt.data.storage.column.impl.BufferedValue;
import com.obvivio.birt.data.storage.column.util.BTreeMap;
import com.obvivio.birt.data.storage.column.util.ByteUtil;

import java.util.Map;

import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;

public class ByteArrayBTreeBasedDictionary extends Dictionary
{

	public ByteArrayBTreeBasedDictionary( StreamManager streamMgr, String name,
			Class<?> datatype, int cacheSize ) throws DataException
	{
		super( streamMgr, name, datatype, IDictionary.MODE_ENCODE_PERSIST, cacheSize );
	}

	protected Map<Object, Object> createEncodeMap( int cacheSize,
			Class<?> datatype ) throws DataException
	{
		// The key size passed to the BTreeMap is the byte size ByteUtil reports for the column's
		// data type.
		return (Map) new BTreeMap<byte[], Integer>( cacheSize, byte[].class, Integer.class,
				ByteUtil.getTypeSize( datatype ) ) ;
	}

	protected Object put0( Object val ) throws DataException
	{
		IValueBytes valBytes = ( IValueBytes ) val;
		// put0 expects an IValueBytes. The map is keyed by its bytes, while eCodeWriter receives
		// the original value.
		Object code = eMap.put(valBytes.getBytes( ),eCode);
		// A null result means the map held no code for these bytes; the current eCode becomes the
		// code, then eCode advances.
		if(code == null)
		{
			eCodeWriter.put(valBytes.getValue( ));
			code = eCode++;
		}
		return code;
	}	
	
	protected Object createEncodeMapKey( Object val ) throws DataException
	{
		// Keys are built as BufferedValue bytes, so lookups match the byte form that put0 stores.
		return new BufferedValue( val, 0 ).getBytes( );
	}
}
