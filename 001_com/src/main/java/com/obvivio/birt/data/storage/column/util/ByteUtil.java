/*
 * Provides byte helpers for column storage: fixed slot sizes per type, byte size estimates for
 * objects, and serialization through per-class BTree serializers with a Java-object serializer as
 * fallback. It also supplies the byte[] comparator and pass-through serializer that BTreeMap uses
 * for byte[] keys.
 */
package com.obvivio.birt.data.storage.column.util;

import com.obvivio.birt.data.engine.impl.index.BTreeSerializerUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.birt.core.btree.BTreeSerializer;
import org.eclipse.birt.data.engine.core.DataException;

public class ByteUtil {

	private static BTreeSerializer javaObjectSerializer = BTreeSerializerUtil.createSerializer( Object.class );

	/**
	 * Looked up by exact class, so classes not listed here use javaObjectSerializer.
	 */
	private static Map<Class, BTreeSerializer> serializers = new HashMap<Class,BTreeSerializer>();
	
	static 
	{
		serializers.put( String.class, BTreeSerializerUtil.createSerializer( String.class ) );
		serializers.put( BigDecimal.class, BTreeSerializerUtil.createSerializer( BigDecimal.class ) );
		serializers.put( Integer.class, BTreeSerializerUtil.createSerializer( Integer.class ) );
		serializers.put( Double.class, BTreeSerializerUtil.createSerializer( Double.class ) );
		serializers.put( Date.class, BTreeSerializerUtil.createSerializer( Date.class ) );
		serializers.put( java.sql.Date.class, BTreeSerializerUtil.createSerializer( java.sql.Date.class ) );
		serializers.put( Time.class, BTreeSerializerUtil.createSerializer( Time.class ) );
		serializers.put( Timestamp.class, BTreeSerializerUtil.createSerializer( Timestamp.class ) );
		serializers.put( Boolean.class, BTreeSerializerUtil.createSerializer( Boolean.class ) );
	}
	
	/**
	 * A negative result marks a variable-length type; ValueReader, ValueWriter and
	 * FixedLengthValueUtil test for it. Because Date is matched by isAssignableFrom, java.sql
	 * Date, Time and Timestamp also get 8.
	 */
	public static int getTypeSize( Class type )
	{
		if ( type == Integer.class ) {
			return 4;
		}
		else if ( type == Double.class|| Date.class.isAssignableFrom( type ) )
		{
			return 8;
		}
		else if ( type == Boolean.class )
		{
			return 1;
		}
		else
		{
			return -1;
		}
	}
	
	/**
	 * Gives 0 for null, fixed sizes for the fixed types, BTreeSerializerUtil's string size for
	 * String, and otherwise the length of the Java-object serialization.
	 */
	public static int getObjectSize( Object o ) throws DataException
	{
		if ( o == null )
		{
			return 0;
		}
		Class type = o.getClass( );
		if ( type == Integer.class )
		{
			return 4;
		}
		else if ( type == Double.class || Date.class.isAssignableFrom( type ) )
		{
			return 8;
		}
		else if ( type == Boolean.class )
		{
			return 1;
		}
		else if ( type == String.class || type == Boolean.class) 
		{
			return BTreeSerializerUtil.getBytesSize( o.toString( ) );
		}
		else
		{
			try
			{
				return javaObjectSerializer.getBytes( o ).length;
			}
			catch ( IOException e )
			{
				throw new DataException( e.getLocalizedMessage( ), e );
			}
		}
	}
	
	public static byte[] getBytes( Object object ) throws DataException
	{
		// Null yields an empty array rather than an error.
		if( object == null ){
			return new byte[0];
		}
		Class dataType = object.getClass( );
		try
		{
			BTreeSerializer serializer = serializers.get( dataType );
			if ( serializer == null )
				serializer = javaObjectSerializer;
			return serializer.getBytes( object );
		}
		catch ( Exception e )
		{
			throw new DataException( e.getLocalizedMessage( ), e );
		}
	}
	
	public static Comparator<byte[]> getComparator( ){
		return new Comparator<byte[]>(){

			public int compare( byte[] o1, byte[] o2 )
			{
				return ByteUtil.compare( o1, o2 );
			}
		};
	}
	
	/**
	 * Null sorts before non-null, shorter arrays sort first ({9} before {1, 2}), and equal lengths
	 * compare signed bytes, so byte -1 sorts before 1.
	 */
	public static int compare( byte[] o1, byte[] o2 )
	{
		if( o1 == o2 ){
			return 0;
		}
		if ( o1 == null )
		{
			return -1;
		}
		if( o2 == null ){
			return 1;
		}
		
		int result = o1.length - o2.length;
		if ( result != 0 )
		{
			return result;
		}
		
		for( int i=0; i< o1.length; i++){
			result = o1[i] - o2[i];
			if ( result != 0 )
			{
				return result;
			}
		}
		return 0;
	}
	
	public static BTreeSerializer getByteArraySerializer( )
	{
		// Returns the same array instance in both directions, with no copy.
		return new BTreeSerializer(){

			public byte[] getBytes( Object object ) throws IOException
			{
				return (byte[]) object;
			}

			public Object getObject( byte[] bytes ) throws IOException,
					ClassNotFoundException
			{
				return bytes;
			}
			
		};
	}
	
}
