/*
 * Tests two query preparation steps. FilterPrepareUtil.prepareFilters populates optional filters
 * and removes the inactive ones throughout a query tree. OptimizationRollbackHelper records a
 * query and its data set design, then restores them after changes. OptionalFilter reports itself
 * active only once populate has run, so a filter survives only if prepareFilters populated it. The
 * rollback test calls collectOriginalInfo before any change and rollback after all of them, then
 * checks that the original objects are back.
 */
package org.eclipse.birt.data.engine.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.obvivio.birt.data.api.IOptionalFilterDefinition;

import java.util.Arrays;

import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.data.engine.api.IBaseExpression;
import org.eclipse.birt.data.engine.api.IGroupDefinition;
import org.eclipse.birt.data.engine.api.ISortDefinition;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.ComputedColumn;
import org.eclipse.birt.data.engine.api.querydefn.FilterDefinition;
import org.eclipse.birt.data.engine.api.querydefn.GroupDefinition;
import org.eclipse.birt.data.engine.api.querydefn.OdaDataSetDesign;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.api.querydefn.SortDefinition;
import org.eclipse.birt.data.engine.api.querydefn.SubqueryDefinition;
import org.junit.Test;

public class FilterPrepareAndRollbackTest
{
	/**
	 * A filter the host hands in, active or not once populated.
	 */
	private static class OptionalFilter extends FilterDefinition implements IOptionalFilterDefinition
	{
		private boolean active;
		private boolean populated;

		OptionalFilter( boolean active )
		{
			super( new ScriptExpression( "true" ) );
			this.active = active;
		}

		public void populate( ScriptContext context )
		{
			populated = true;
		}

		public boolean active( )
		{
			// Both flags are needed: before populate, even a filter built active reports false.
			return populated && active;
		}
	}

	/**
	 * Inactive optional filters are dropped from the query, its subqueries and its groups'
	 * subqueries and filters; active and ordinary ones stay.
	 */
	@Test
	public void dropsInactiveOptionalFilters( ) throws Exception
	{
		QueryDefinition qd = new QueryDefinition( );
		FilterDefinition ordinary = new FilterDefinition( new ScriptExpression( "row.a > 1" ) );
		OptionalFilter active = new OptionalFilter( true );
		// Two inactive filters side by side, so the result also shows that adjacent inactive
		// filters are both removed.
		qd.addFilter( new OptionalFilter( false ) );
		qd.addFilter( new OptionalFilter( false ) );
		qd.addFilter( ordinary );
		qd.addFilter( active );
		// The subquery's parent is qd, and it carries one inactive filter of its own.
		SubqueryDefinition sub = new SubqueryDefinition( "SUB", qd );
		sub.addFilter( new OptionalFilter( false ) );
		qd.addSubquery( sub );
		GroupDefinition group = new GroupDefinition( "G" );
		group.addFilter( new OptionalFilter( false ) );
		// A subquery placed under a group rather than the query, to show that the removal reaches
		// that level.
		SubqueryDefinition groupSub = new SubqueryDefinition( "GSUB", qd );
		groupSub.addFilter( new OptionalFilter( false ) );
		group.addSubquery( groupSub );
		qd.addGroup( group );

		FilterPrepareUtil.prepareFilters( qd, new ScriptContext( ) );

		// Order is kept: the ordinary filter comes before the active one, as added.
		assertEquals( Arrays.asList( ordinary, active ), qd.getFilters( ) );
		assertEquals( 0, sub.getFilters( ).size( ) );
		assertEquals( 0, group.getFilters( ).size( ) );
		assertEquals( 0, groupSub.getFilters( ).size( ) );
	}

	/**
	 * The optimizer's changes to filters, groups (with their sort direction), sorts, bindings and
	 * the data set are undone.
	 */
	@Test
	public void rollbackRestoresTheQuery( ) throws Exception
	{
		QueryDefinition qd = new QueryDefinition( );
		FilterDefinition filter = new FilterDefinition( new ScriptExpression( "row.a > 1" ) );
		qd.addFilter( filter );
		GroupDefinition group = new GroupDefinition( "G" );
		// The ascending direction set here is the value rollback must bring back.
		group.setSortDirection( IGroupDefinition.SORT_ASC );
		qd.addGroup( group );
		SortDefinition sort = new SortDefinition( );
		sort.setColumn( "a" );
		qd.addSort( sort );
		IBaseExpression expr = new ScriptExpression( "dataSetRow.a" );
		qd.addBinding( new Binding( "a", expr ) );
		OdaDataSetDesign design = new OdaDataSetDesign( "DS" );
		ComputedColumn cc = new ComputedColumn( "c", "row.a" );
		design.addComputedColumn( cc );
		// collectOriginalInfo runs before any change, recording the state rollback returns to.
		OptimizationRollbackHelper helper = new OptimizationRollbackHelper( qd, design );
		helper.collectOriginalInfo( );

		// Each change below alters one recorded part: the filter list, the group direction and
		// list, the sorts, the bindings, a binding's expression, and the design's computed columns
		// and filters.
		qd.getFilters( ).clear( );
		qd.addFilter( new FilterDefinition( new ScriptExpression( "row.b > 1" ) ) );
		group.setSortDirection( IGroupDefinition.SORT_DESC );
		qd.getGroups( ).clear( );
		qd.getSorts( ).add( new SortDefinition( ) );
		qd.addBinding( new Binding( "b", new ScriptExpression( "dataSetRow.b" ) ) );
		( (Binding) qd.getBindings( ).get( "a" ) ).setExpression( new ScriptExpression( "1" ) );
		design.getComputedColumns( ).clear( );
		// A filter moved onto the design must be taken off again, since the design began with
		// none.
		design.addFilter( filter );
		helper.rollback( );

		assertEquals( Arrays.asList( filter ), qd.getFilters( ) );
		assertEquals( Arrays.asList( group ), qd.getGroups( ) );
		assertEquals( ISortDefinition.SORT_ASC, group.getSortDirection( ) );
		assertEquals( Arrays.asList( sort ), qd.getSorts( ) );
		// Binding b, added later, is gone, and a has its original expression object back, checked
		// by identity on the next line.
		assertEquals( 1, qd.getBindings( ).size( ) );
		assertSame( expr, ( (Binding) qd.getBindings( ).get( "a" ) ).getExpression( ) );
		assertEquals( Arrays.asList( cc ), design.getComputedColumns( ) );
		assertEquals( 0, design.getFilters( ).size( ) );
	}
}
