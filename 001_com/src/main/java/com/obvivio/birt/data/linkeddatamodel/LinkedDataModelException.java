/*
 * Reports linked data model errors as BIRT exceptions. Each constructor passes the error code's
 * enum name as the message key into the messages bundle. The message arguments are either the
 * cause's localized message or the arguments the caller gives. The code is kept so callers can
 * branch on it. wrap puts any BirtException under this one checked type and never wraps an
 * instance of this class a second time.
 */
package com.obvivio.birt.data.linkeddatamodel;

import java.util.ResourceBundle;

import org.eclipse.birt.core.exception.BirtException;

/**
 * The checked exception of the linked data model; its error code is the message key.
 */
public class LinkedDataModelException extends BirtException
{
	private static final long serialVersionUID = 1L;

	private static final String PLUGIN_ID = "com.obvivio.birt.data.linkeddatamodel";

	private static final ResourceBundle RESOURCES = ResourceBundle.getBundle( "com.obvivio.birt.data.linkeddatamodel.messages" );

	public enum ErrorCode
	{
		WrapUnexpectedException, IncorrectStatus, DoNotSupportUseNonHeaderColumnInLinkedDataModelXTab, ExceedMaxNumberOfRows
	}

	private ErrorCode errorCode;

	public LinkedDataModelException( Throwable cause )
	{
		this( ErrorCode.WrapUnexpectedException, cause );
	}

	public LinkedDataModelException( ErrorCode errorCode, Throwable cause )
	{
		// A null cause still gives a one-element argument array holding null.
		super( PLUGIN_ID, errorCode.name( ), new Object[]{
			cause == null ? null : cause.getLocalizedMessage( )
		}, RESOURCES, cause );
		this.errorCode = errorCode;
	}

	public LinkedDataModelException( ErrorCode errorCode, Object[] args )
	{
		super( PLUGIN_ID, errorCode.name( ), args, RESOURCES );
		this.errorCode = errorCode;
	}

	/**
	 * Gives the exception itself when it already is one, otherwise wraps it.
	 */
	public static LinkedDataModelException wrap( BirtException e )
	{
		if ( e instanceof LinkedDataModelException )
			return (LinkedDataModelException) e;
		return new LinkedDataModelException( ErrorCode.WrapUnexpectedException, e );
	}

	public ErrorCode getExceptionErrorCode( )
	{
		return this.errorCode;
	}
}
