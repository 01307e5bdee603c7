package com.obvivio.birt.data.linkeddatamodel.api;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IMultiDimensionalCursor;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IMultiDimensionalQuery;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularQuery;
import com.obvivio.birt.data.linkeddatamodel.api.query.MultiDimensionalQuery;
import com.obvivio.birt.data.linkeddatamodel.api.query.TabularQuery;
import com.obvivio.birt.data.linkeddatamodel.impl.TabularCursor;
import com.obvivio.birt.data.linkeddatamodel.impl.mdquery.MultiDimensionalCursor;

/**
 * Runs queries over a linked data model, with the context each query carries.
 */
public class LinkedDataModelQueryExecutor
{
	/**
	 * A query whose context reads a document that holds its rows reads them back; otherwise it is
	 * computed, and saved when its context saves to a document.
	 */
	public static ITabularCursor executeFlatQuery( ITabularQuery query ) throws LinkedDataModelException
	{
		// Only TabularQuery is accepted. Any other ITabularQuery fails this cast with a
		// ClassCastException.
		TabularQuery tabular = (TabularQuery) query;
		LinkedDataModelQueryContext context = tabular.getContext( );
		// Without a context, rows are always computed and never saved.
		ITabularCursor saved = context == null ? null : context.loadResult( tabular );
		if ( saved != null )
			return saved;
		ITabularCursor cursor = new TabularCursor( tabular );
		// Saving returns the cursor reset, so the caller still sees every row.
		if ( context != null )
			context.saveResult( tabular, cursor );
		return cursor;
	}

	/**
	 * The fact rows are those of the query's tabular query, run under the same id and with the
	 * same document; the fetch limits are the edges', not the fact rows'.
	 */
	public static IMultiDimensionalCursor executeMultiDimensionalQuery( IMultiDimensionalQuery query )
			throws LinkedDataModelException
	{
		MultiDimensionalQuery mdQuery = (MultiDimensionalQuery) query;
		LinkedDataModelQueryContext context = mdQuery.getContext( );
		TabularQuery facts = (TabularQuery) mdQuery.getFactQuery( );
		// The fact rows are saved and loaded under the multidimensional query's id.
		facts.setQueryId( mdQuery.getQueryId( ) );
		// A writer wins over a reader. The fresh context carries only the document, so neither the
		// edge limits nor the stop flag reach the fact query.
		if ( context != null && context.getWriter( ) != null )
			facts.setContext( new LinkedDataModelQueryContext( context.getWriter( ) ) );
		else if ( context != null && context.getReader( ) != null )
			facts.setContext( new LinkedDataModelQueryContext( context.getReader( ) ) );
		return new MultiDimensionalCursor( mdQuery, executeFlatQuery( facts ) );
	}
}
