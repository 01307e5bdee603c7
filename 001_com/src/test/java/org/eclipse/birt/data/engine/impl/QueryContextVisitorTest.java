/*
 * Checks the query context visitor that records a query plan model alongside BIRT query execution.
 * One test runs a real data engine over a CSV file read by the ODA flat file driver and inspects
 * the plan a DefaultQueryVisitor built. Another checks validator rejection and that the
 * QueryContextVisitorUtil entry points return without error on a null visitor. The last drives
 * push-down wrappers through a visitor directly. query() builds the same definition each time: an
 * AMOUNT binding, a group on COUNTRY, a filter AMOUNT > 1 and a descending sort on AMOUNT.
 */
package org.eclipse.birt.data.engine.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obvivio.birt.data.api.queryplan.DefaultQueryVisitor;
import com.obvivio.birt.data.api.queryplan.IQueryVisitorValidator;
import com.obvivio.birt.data.api.queryplan.example.QueryPlanExample;
import com.obvivio.birt.data.api.queryplan.model.DataSet;
import com.obvivio.birt.data.api.queryplan.model.Query;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.core.framework.PlatformConfig;
import org.eclipse.birt.data.engine.api.DataEngine;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.api.IResultIterator;
import org.eclipse.birt.data.engine.api.ISortDefinition;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.ComputedColumn;
import org.eclipse.birt.data.engine.api.querydefn.ConditionalExpression;
import org.eclipse.birt.data.engine.api.querydefn.FilterDefinition;
import org.eclipse.birt.data.engine.api.querydefn.GroupDefinition;
import org.eclipse.birt.data.engine.api.querydefn.OdaDataSetDesign;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.api.querydefn.SortDefinition;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.datatools.connectivity.oda.spec.result.filter.AndExpression;
import org.junit.Test;

public class QueryContextVisitorTest
{
	/**
	 * Returns a new definition on each call, so tests never share mutable query state.
	 */
	private static QueryDefinition query( ) throws DataException
	{
		QueryDefinition qd = new QueryDefinition( );
		qd.setName( "Q1" );
		qd.setDataSetName( "Sales" );
		qd.addBinding( new Binding( "AMOUNT", new ScriptExpression( "dataSetRow[\"AMOUNT\"]" ) ) );
		GroupDefinition group = new GroupDefinition( "byCountry" );
		group.setKeyExpression( "dataSetRow[\"COUNTRY\"]" );
		qd.addGroup( group );
		qd.addFilter( new FilterDefinition( new ConditionalExpression( "row[\"AMOUNT\"]",
				IConditionalExpression.OP_GT, "1" ) ) );
		SortDefinition sort = new SortDefinition( );
		sort.setExpression( "row[\"AMOUNT\"]" );
		sort.setSortDirection( ISortDefinition.SORT_DESC );
		qd.addSort( sort );
		return qd;
	}

	/**
	 * BIRT's data engine runs a query over the ODA flat file driver and the visitor gets the plan.
	 */
	@Test
	public void recordsThePlanBirtRuns( ) throws Exception
	{
		File home = Files.createTempDirectory( "queryplan" ).toFile( );
		// A header row of names, then a row of types, then data rows: DE with 10 and FR with 1.
		Files.write( new File( home, "sales.csv" ).toPath( ),
				"COUNTRY,AMOUNT\nSTRING,INT\nDE,10\nFR,1\n".getBytes( StandardCharsets.UTF_8 ) );
		Platform.startup( new PlatformConfig( ) );
		DataEngine engine = QueryPlanExample.newEngine( home );
		DefaultQueryVisitor visitor = new DefaultQueryVisitor( );

		// The visitor enters through the app context; execute gets no outer results.
		IResultIterator rows = engine.prepare( query( ), QueryPlanExample.appContext( visitor, null, null ) ).execute( null ).getResultIterator( );
		int count = 0;
		// The filter AMOUNT > 1 keeps DE (10) and drops FR (1), so one row is counted.
		while ( rows.next( ) )
			count++;
		rows.close( );
		engine.shutdown( );

		assertEquals( 1, count );
		Query q = visitor.getQueryPlan( ).getQueries( ).get( 0 );
		DataSet ds = (DataSet) q.getDataSet( ).get( 0 );
		assertEquals( "Sales", ds.getName( ) );
		assertEquals( "select COUNTRY, AMOUNT from sales.csv", ds.getQueryText( ).getOriginal( ) );
		// An effective text equal to the original shows that the query text was not rewritten in
		// this run.
		assertEquals( "select COUNTRY, AMOUNT from sales.csv", ds.getQueryText( ).getEffective( ) );
		assertEquals( "row[\"AMOUNT\"]", q.getFilters( ).get( 0 ).getOperand1( ).getValue( ) );
		assertEquals( "1", q.getFilters( ).get( 0 ).getOperand2( ).getValue( ) );
		// The operator is recorded as the BIRT operator code in string form.
		assertEquals( String.valueOf( IConditionalExpression.OP_GT ), q.getFilters( ).get( 0 ).getOperator( ).getBirtOperator( ) );
		assertFalse( q.getSorts( ).get( 0 ).isAsc( ) );
		assertEquals( "byCountry", q.getGroups( ).getGroups( ).get( 0 ).getName( ) );
		assertEquals( "AMOUNT", q.getBindings( ).get( 0 ).getName( ) );
	}

	@Test
	public void validatorAndMissingContext( ) throws DataException
	{
		DefaultQueryVisitor visitor = new DefaultQueryVisitor( );
		visitor.setValidator( new IQueryVisitorValidator( ) {

			public boolean validate( Query query )
			{
				// Rejects the query named Q1, the name query() always sets.
				return !"Q1".equals( query.getName( ) );
			}
		} );
		IQueryContextVisitor v = QueryContextVisitorUtil.createQueryContextVisitor( query( ), QueryPlanExample.appContext( visitor, null, null ) );
		// The visitor still holds its Query even though the validator refused it, but the plan
		// stays empty.
		assertEquals( "Q1", ( (Query) QueryContextVisitorUtil.getVisitorQuery( v ) ).getName( ) );
		assertTrue( visitor.getQueryPlan( ).getQueries( ).isEmpty( ) );

		// With no visitor in the app context, no query context visitor is created.
		assertNull( QueryContextVisitorUtil.createQueryContextVisitor( query( ), Collections.emptyMap( ) ) );
		// A null visitor is accepted: these calls return without error.
		QueryContextVisitorUtil.populateDataSet( null, new OdaDataSetDesign( "DS" ), null );
		QueryContextVisitorUtil.populateEffectiveQueryText( null, "select 1" );
	}

	/**
	 * Each push-down wrapper marks its own model element, found by the definition.
	 */
	@Test
	public void marksWhatWasPushedDown( ) throws DataException
	{
		QueryDefinition qd = query( );
		OdaDataSetDesign design = new OdaDataSetDesign( "Sales" );
		ComputedColumn cc = new ComputedColumn( "DOUBLE", "row.AMOUNT * 2" );
		design.addComputedColumn( cc );
		// Cast to the concrete class to reach visit and getQuery.
		QueryContextVisitor v = (QueryContextVisitor) QueryContextVisitorUtil.createQueryContextVisitor( qd, QueryPlanExample.appContext( null, null, null ) );
		// Populating the design first gives the data set model the computed column its wrapper
		// marks later.
		QueryContextVisitorUtil.populateDataSet( v, design, null );

		AndExpression oda = new AndExpression( );
		// The ODA AndExpression given to the filter wrapper becomes the recorded ODA operator,
		// matched by its qualified id below.
		v.visit( new PushdownFilterWrapper( (FilterDefinition) qd.getFilters( ).get( 0 ), oda ) );
		v.visit( new PushdownSortWrapper( (SortDefinition) qd.getSorts( ).get( 0 ) ) );
		// The single group wrapper marks that group's sort key; the groups wrapper marks the whole
		// group list as pushed down.
		v.visit( new PushdownGroupWrapper( (GroupDefinition) qd.getGroups( ).get( 0 ) ) );
		v.visit( new PushdownGroupsWrapper( qd.getGroups( ) ) );
		v.visit( new PushdownBindingWrapper( (Binding) qd.getBindings( ).get( "AMOUNT" ) ) );
		v.visit( new PushdownComputedColumnWrapper( cc ) );

		Query q = v.getQuery( );
		assertTrue( q.getFilters( ).get( 0 ).isPushDownable( ) );
		assertEquals( oda.getQualifiedId( ), q.getFilters( ).get( 0 ).getOperator( ).getOdaOperator( ).getExprId( ) );
		assertTrue( q.getSorts( ).get( 0 ).isPushDownable( ) );
		assertTrue( q.getGroups( ).getGroups( ).get( 0 ).isSortKeyPushDown( ) );
		assertTrue( q.getGroups( ).isPushDownable( ) );
		assertTrue( q.getBindings( ).get( 0 ).isPushDownable( ) );
		assertTrue( ( (DataSet) q.getDataSet( ).get( 0 ) ).getComputedColumns( ).get( 0 ).isPushDownable( ) );
	}
}
