/*
 * Exercises four BIRT data engine calls in sequence without starting an engine, each on objects
 * built in place, and prints what comes back. Two identical data source and data set designs are
 * compared, then one query text is changed and the data sets are compared again. A query with one
 * plain and one optional filter goes through filter preparation, and an optimizer rollback helper
 * snapshots a query that is then altered and rolled back. Last, a five-row populator is read
 * through a count limit, and only that cap comes from the command line.
 */
package com.obvivio.birt.data.api.queryplan.example;

import com.obvivio.birt.data.api.IOptionalFilterDefinition;

import java.util.Arrays;

import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.FilterDefinition;
import org.eclipse.birt.data.engine.api.querydefn.OdaDataSetDesign;
import org.eclipse.birt.data.engine.api.querydefn.OdaDataSourceDesign;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.executor.CountLimitDataSetPopulator;
import org.eclipse.birt.data.engine.executor.DataSetDesignComparator;
import org.eclipse.birt.data.engine.executor.DataSourceDesignComparator;
import org.eclipse.birt.data.engine.executor.ResultClass;
import org.eclipse.birt.data.engine.executor.ResultFieldMetadata;
import org.eclipse.birt.data.engine.executor.ResultObject;
import org.eclipse.birt.data.engine.impl.FilterPrepareUtil;
import org.eclipse.birt.data.engine.impl.OptimizationRollbackHelper;
import org.eclipse.birt.data.engine.odi.IDataSetPopulator;
import org.eclipse.birt.data.engine.odi.IResultClass;
import org.eclipse.birt.data.engine.odi.IResultObject;

/**
 * Calls the data engine hooks the project replaces, as BIRT's engine does, and prints what each
 * gives: design comparison for cache reuse, optional filter preparation, optimizer rollback and
 * the row cap (argument: the cap, default 2).
 */
public class DataEngineHooksExample
{
	public static void main( String[] args ) throws Exception
	{
		// The two sources and the two data sets are built identically, so the first two
		// comparisons see no difference; changing dataSet2's query text below is the one
		// difference introduced.
		OdaDataSourceDesign source1 = new OdaDataSourceDesign( "Files" ), source2 = new OdaDataSourceDesign( "Files" );
		source1.addPublicProperty( "HOME", "/data" );
		source2.addPublicProperty( "HOME", "/data" );
		OdaDataSetDesign dataSet1 = new OdaDataSetDesign( "Sales" ), dataSet2 = new OdaDataSetDesign( "Sales" );
		dataSet1.setQueryText( "select COUNTRY, AMOUNT from sales.csv" );
		dataSet2.setQueryText( "select COUNTRY, AMOUNT from sales.csv" );
		System.out.println( "same data source: " + DataSourceDesignComparator.isEqualDataSourceDesign( source1, source2 ) );
		System.out.println( "same data set: " + DataSetDesignComparator.isEqualDataSetDesign( dataSet1, dataSet2 ) );
		dataSet2.setQueryText( "select COUNTRY from sales.csv" );
		System.out.println( "same data set after its query text changed: " + DataSetDesignComparator.isEqualDataSetDesign( dataSet1, dataSet2 ) );

		QueryDefinition query = new QueryDefinition( );
		query.addFilter( new FilterDefinition( new ScriptExpression( "row[\"AMOUNT\"] > 1" ) ) );
		query.addFilter( new OptionalFilter( "row[\"COUNTRY\"] == params[\"country\"].value" ) );
		// Before this call the query holds two filters, the plain one and the optional one whose
		// active() returns false; the printed size shows what preparation left.
		FilterPrepareUtil.prepareFilters( query, new ScriptContext( ) );
		System.out.println( "filters after an inactive optional filter is prepared: " + query.getFilters( ).size( ) );

		query.addBinding( new Binding( "AMOUNT", new ScriptExpression( "dataSetRow[\"AMOUNT\"]" ) ) );
		OptimizationRollbackHelper rollback = new OptimizationRollbackHelper( query, dataSet1 );
		// The snapshot is taken here, after AMOUNT is bound and before the filters are cleared and
		// PUSHED is added, so the printed filter count and binding names show what rollback
		// brought back from that earlier state.
		rollback.collectOriginalInfo( );
		query.getFilters( ).clear( );
		query.addBinding( new Binding( "PUSHED", new ScriptExpression( "1" ) ) );
		rollback.rollback( );
		System.out.println( "after rollback: filters " + query.getFilters( ).size( ) + ", bindings " + query.getBindings( ).keySet( ) );

		final IResultClass rowClass = new ResultClass( Arrays.asList(
				new ResultFieldMetadata( 1, "AMOUNT", "AMOUNT", Integer.class, null, false ) ) );
		IDataSetPopulator rows = new IDataSetPopulator( ) {

			int row;

			public IResultObject next( )
			{
				// Gives AMOUNT values 1 to 5, pre-incrementing row so the first is 1, then null
				// for every later call, which is the end signal the loop in main tests for.
				return row < 5 ? new ResultObject( rowClass, new Object[]{ ++row } ) : null;
			}
		};
		// A non-numeric argument makes Integer.parseInt throw NumberFormatException before any row
		// is read.
		CountLimitDataSetPopulator capped = new CountLimitDataSetPopulator( rows,
				args.length > 0 ? Integer.parseInt( args[0] ) : 2, rowClass );
		for ( IResultObject row = capped.next( ); row != null; row = capped.next( ) )
			System.out.println( "row " + row.getFieldValue( "AMOUNT" ) );
	}

	/**
	 * An optional filter a host would hand in; this one stays inactive.
	 */
	private static class OptionalFilter extends FilterDefinition implements IOptionalFilterDefinition
	{
		OptionalFilter( String expression )
		{
			super( new ScriptExpression( expression ) );
		}

		public void populate( ScriptContext context )
		{
		}

		public boolean active( )
		{
			return false;
		}
	}
}
