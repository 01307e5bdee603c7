/*
 * Runs a whole BIRT data engine query against a data mart data set whose rows come from an
 * in-memory iterator. The helper rows wraps a two-column array as the iterator that a
 * DataMartDataSetDesign is given before the set is defined. The test checks that prepare picks
 * PreparedTransientDataMartQuery for such a set and that the query's filter and sort are applied
 * to the mart rows.
 */
package com.obvivio.birt.data.impl.datamart;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.core.framework.PlatformConfig;
import org.eclipse.birt.data.engine.api.DataEngine;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IBaseResultIterator;
import org.eclipse.birt.data.engine.api.IPreparedQuery;
import org.eclipse.birt.data.engine.api.IResultIterator;
import org.eclipse.birt.data.engine.api.IResultMetaData;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.FilterDefinition;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.api.querydefn.SortDefinition;
import org.eclipse.birt.data.engine.executor.ResultClass;
import org.eclipse.birt.data.engine.executor.ResultFieldMetadata;
import org.eclipse.birt.data.engine.impl.ResultMetaData;
import org.junit.Test;

public class DataMartQueryTest
{
	/**
	 * Rows (NAME, AMT) as a data mart result iterator.
	 */
	private static IBaseResultIterator rows( final Object[][] rows )
	{
		// index starts at -1 so that the first next moves to row 0; getValue reads rows[index] and
		// is only valid after next has returned true.
		return new IBaseResultIterator( ) {

			private int index = -1;

			public IResultMetaData getResultMetaData( ) throws BirtException
			{
				List<ResultFieldMetadata> fields = new ArrayList<ResultFieldMetadata>( );
				// NAME is declared as a String at position 1 and AMT as an Integer at position 2;
				// the getValue below answers only these two names.
				fields.add( new ResultFieldMetadata( 1, "NAME", "NAME", String.class, null, false ) );
				fields.add( new ResultFieldMetadata( 2, "AMT", "AMT", Integer.class, null, false ) );
				return new ResultMetaData( new ResultClass( fields ) );
			}

			public int getRowIndex( )
			{
				return index;
			}

			public Object getValue( String name )
			{
				// other columns (the engine's sort keys) are not in the data mart
				return "NAME".equals( name ) ? rows[index][0] : "AMT".equals( name ) ? rows[index][1] : null;
			}

			public void close( )
			{
			}

			public boolean isEmpty( )
			{
				return rows.length == 0;
			}

			public boolean next( )
			{
				// Pre-increment advances before comparing, so with four rows next returns true
				// four times and then false.
				return ++index < rows.length;
			}
		};
	}

	@Test
	public void runsADataMartDataSetWithFilterAndSort( ) throws Exception
	{
		// The platform has to be started before a data engine can be created from a context.
		Platform.startup( new PlatformConfig( ) );
		DataEngine engine = DataEngine.newDataEngine( DataEngineContext.newInstance( DataEngineContext.DIRECT_PRESENTATION, null, null, null ) );
		// The data set below refers to this source by its name "dm".
		engine.defineDataSource( new DataMartDataSourceDesign( "dm", null, null, 0 ) );
		DataMartDataSetDesign dataSet = new DataMartDataSetDesign( "dmset", "sales" );
		dataSet.setDataSource( "dm" );
		// Four rows: the filter AMT > 1 drops c1 and leaves b2, a5 and a7, and sorting on NAME
		// gives a5 a7 b2, with the two a rows in their input order.
		dataSet.setDatamartResultset( rows( new Object[][]{ { "b", 2 }, { "a", 5 }, { "c", 1 }, { "a", 7 } } ) );
		engine.defineDataSet( dataSet );

		QueryDefinition query = new QueryDefinition( );
		query.setDataSetName( "dmset" );
		query.addBinding( new Binding( "NAME", new ScriptExpression( "dataSetRow[\"NAME\"]" ) ) );
		query.addBinding( new Binding( "AMT", new ScriptExpression( "dataSetRow[\"AMT\"]" ) ) );
		query.addFilter( new FilterDefinition( new ScriptExpression( "row[\"AMT\"] > 1" ) ) );
		SortDefinition sort = new SortDefinition( );
		sort.setExpression( "row[\"NAME\"]" );
		query.addSort( sort );
		IPreparedQuery prepared = engine.prepare( query );
		// prepare must choose the transient data mart query for a data mart data set; any other
		// prepared query class fails here.
		assertEquals( PreparedTransientDataMartQuery.class, prepared.getClass( ) );
		// execute gets null for its outer results because this is a top-level query.
		IResultIterator it = prepared.execute( null ).getResultIterator( );
		StringBuilder result = new StringBuilder( );
		while ( it.next( ) )
			result.append( it.getValue( "NAME" ) ).append( it.getValue( "AMT" ) ).append( ' ' );
		assertEquals( "a5 a7 b2 ", result.toString( ) );
		engine.shutdown( );
	}
}
