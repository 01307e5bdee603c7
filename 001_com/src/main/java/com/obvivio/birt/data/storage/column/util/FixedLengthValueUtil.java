/*
 * Reads and writes one fixed-width slot: a marker byte, 0 for null or 1 for a value, then
 * getTypeSize bytes of data. write handles only types with a non-negative size and writes nothing
 * for others. read decodes the data by the field's class. ValueReader's position arithmetic
 * depends on each slot being exactly 1 + size bytes.
 */
package com.obvivio.birt.data.storage.column.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.core.DataException;

public class FixedLengthValueUtil
{

	public static Object read( DataInputStream dis, Class<?> fieldType )
			throws DataException
	{
		try
		{
			Object obj = null;
			// first byte means whether it has value
			int fixedLength = ByteUtil.getTypeSize( fieldType );
			char leadingChar = (char) dis.read( );
			if ( leadingChar == '\0' )
			{
				// if field does not has value,
				// return null and skip the field value area.
				obj = null;
				// A null slot still has its data bytes consumed, so the stream ends at the next
				// slot.
				dis.readFully( new byte[fixedLength] );
			}
			else if ( fieldType.equals( Integer.class ) )
			{
				obj = dis.readInt( );
			}
			else if ( fieldType.equals( Double.class ) )
			{
				obj = dis.readDouble( );
			}
			else if ( fieldType.equals( BigDecimal.class ) )
			{
				obj = new BigDecimal( dis.readUTF( ) );
			}
			else if ( fieldType.equals( Time.class ) )
			{
				obj = new Time( dis.readLong( ) );
			}
			else if ( fieldType.equals( Timestamp.class ) )
			{
				obj = new Timestamp( dis.readLong( ) );
			}
			else if ( fieldType.equals( Date.class ) )
			{
				// Checked before the general java.util.Date branch, since java.sql.Date is also a
				// java.util.Date.
				obj = DataTypeUtil.toSqlDate( new Date( dis.readLong( ) ) );
			}
			else if ( java.util.Date.class.isAssignableFrom( fieldType ) )
			{
				obj = new java.util.Date( dis.readLong( ) );
			}
			else if ( fieldType.equals( Boolean.class ) )
			{
				obj = dis.readBoolean( );
			}
			return obj;
		}
		catch ( IOException ioex )
		{
			throw new DataException( ioex.getLocalizedMessage( ), ioex );
		}
		catch ( BirtException bex )
		{
			throw DataException.wrap( bex );
		}
	}
	
	public static void write( DataOutputStream dos, Object fieldValue,
			Class<?> fieldType ) throws DataException
	{
		try
		{
			int fixedLength = ByteUtil.getTypeSize( fieldType );
			// Variable-length types produce no bytes and no error.
			if ( fixedLength < 0 )
			{
//				if fixedLength is invalid, we won't do any write operation
				return;						
			}
			else
			{
				if ( fieldValue == null )
				{
					char leadingChar = '\0';
					// DataOutputStream.write(int) keeps only the low byte, so the marker is one
					// byte; a null Integer slot becomes 1 + 4 zero bytes.
					dos.write( leadingChar );	
					dos.write( new byte[fixedLength] );
					return;
				}
				char leadingChar = '\1';
				// the second argument of convert is a BIRT data type code
				if ( fieldType.equals( Integer.class ) )
				{	
					dos.write( leadingChar );
					// The value is converted to the column's type by DataTypeUtil before writing,
					// and a failed conversion becomes a DataException.
					dos.writeInt( (Integer) convert( fieldValue, DataType.INTEGER_TYPE ) );
				}
				else if ( fieldType.equals( Double.class ) )
				{
					dos.write( leadingChar );
					dos.writeDouble( (Double) convert( fieldValue, DataType.DOUBLE_TYPE ) );
				}
				else if ( java.util.Date.class.isAssignableFrom( fieldType ) )
				{
					dos.write( leadingChar );
					dos.writeLong( ( (java.util.Date) convert( fieldValue,
							DataType.DATE_TYPE ) ).getTime( ) );
				}
				else if ( fieldType.equals( Boolean.class ) )
				{
					dos.write( leadingChar );
					dos.writeBoolean( (Boolean) convert( fieldValue, DataType.BOOLEAN_TYPE ) );
				}
			}
		}
		catch ( IOException ioex )
		{
			throw new DataException( ioex.getLocalizedMessage( ), ioex );
		}
	}
	
	private static Object convert( Object o, int type )
			throws DataException
	{
		try
		{
			// A BirtException from the conversion is rethrown wrapped as a DataException.
			return DataTypeUtil.convert( o, type );
		}
		catch ( BirtException e )
		{
			throw DataException.wrap( e );
		}
	}

}
