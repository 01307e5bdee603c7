/*
 * createSerializer picks the form by class: String, BigDecimal, Integer, Double and Boolean by
 * exact match, any Date subclass through one shared long form, and JavaSerializer for every other
 * class, such as Long. The fixed-width forms use ByteBuffer's big-endian order, and strings and
 * decimals are written as UTF-8 text.
 */
package com.obvivio.birt.data.engine.impl.index;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;

import org.eclipse.birt.core.btree.BTreeSerializer;
import org.eclipse.birt.core.btree.JavaSerializer;

/**
 * B-tree serializers per value class. Integer, Double, Boolean and the date types have fixed
 * widths (4, 8, 1 and 8 bytes); strings and decimals are UTF-8 text; any other class is Java
 * serialized.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class BTreeSerializerUtil
{

	public static BTreeSerializer createSerializer( final Class<?> type )
	{
		if ( type == String.class )
			return new BTreeSerializer( ) {

				public byte[] getBytes( Object object ) throws IOException
				{
					return ( (String) object ).getBytes( StandardCharsets.UTF_8 );
				}

				public Object getObject( byte[] bytes ) throws IOException
				{
					return new String( bytes, StandardCharsets.UTF_8 );
				}
			};
		if ( type == BigDecimal.class )
			return new BTreeSerializer( ) {

				public byte[] getBytes( Object object ) throws IOException
				{
					// toString keeps the scale and may use exponent notation, both of which the
					// BigDecimal string constructor reads back, e.g. 1.50 stays 1.50 and 1E+3
					// stays 1E+3.
					return object.toString( ).getBytes( StandardCharsets.UTF_8 );
				}

				public Object getObject( byte[] bytes ) throws IOException
				{
					return new BigDecimal( new String( bytes, StandardCharsets.UTF_8 ) );
				}
			};
		if ( type == Integer.class )
			return new BTreeSerializer( ) {

				public byte[] getBytes( Object object ) throws IOException
				{
					// Big-endian: 1 becomes the bytes 00 00 00 01.
					return ByteBuffer.allocate( 4 ).putInt( (Integer) object ).array( );
				}

				public Object getObject( byte[] bytes ) throws IOException
				{
					return ByteBuffer.wrap( bytes ).getInt( );
				}
			};
		if ( type == Double.class )
			return new BTreeSerializer( ) {

				public byte[] getBytes( Object object ) throws IOException
				{
					return ByteBuffer.allocate( 8 ).putDouble( (Double) object ).array( );
				}

				public Object getObject( byte[] bytes ) throws IOException
				{
					return ByteBuffer.wrap( bytes ).getDouble( );
				}
			};
		if ( type == Boolean.class )
			return new BTreeSerializer( ) {

				public byte[] getBytes( Object object ) throws IOException
				{
					return new byte[]{ (byte) ( (Boolean) object ? 1 : 0 ) };
				}

				public Object getObject( byte[] bytes ) throws IOException
				{
					// Any non-zero byte reads back as true.
					return bytes[0] != 0;
				}
			};
		// isAssignableFrom lets java.sql.Date, Time and Timestamp share this form; type is final,
		// so getObject can rebuild the same subclass.
		if ( Date.class.isAssignableFrom( type ) )
			return new BTreeSerializer( ) {

				public byte[] getBytes( Object object ) throws IOException
				{
					return ByteBuffer.allocate( 8 ).putLong( ( (Date) object ).getTime( ) ).array( );
				}

				public Object getObject( byte[] bytes ) throws IOException
				{
					// Only milliseconds survive the round trip, so a Timestamp's nanoseconds below
					// one millisecond are lost.
					long time = ByteBuffer.wrap( bytes ).getLong( );
					if ( type == java.sql.Date.class )
						return new java.sql.Date( time );
					if ( type == Time.class )
						return new Time( time );
					if ( type == Timestamp.class )
						return new Timestamp( time );
					return new Date( time );
				}
			};
		return new JavaSerializer( );
	}

	/**
	 * Length of a string's serialized form.
	 */
	public static int getBytesSize( String s )
	{
		// Matches the String serializer's byte count: "é" takes 2 bytes and "a" takes 1.
		return s.getBytes( StandardCharsets.UTF_8 ).length;
	}
}
