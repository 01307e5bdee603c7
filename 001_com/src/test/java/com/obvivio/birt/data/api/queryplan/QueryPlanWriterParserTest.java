/*
 * Round-trip tests for the query plan XML format: a plan model is built in memory, written to a
 * stream by QueryPlanWriter, read back by QueryPlanParser, and compared both as objects and as XML
 * text. Further tests fix the behaviour on an empty plan and on null input to either side. They
 * also cover a truncated document, where the parser is expected to wrap the XML error in a
 * DataException.
 */
package com.obvivio.birt.data.api.queryplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvivio.birt.data.api.queryplan.model.AggrFunction;
import com.obvivio.birt.data.api.queryplan.model.AggrOn;
import com.obvivio.birt.data.api.queryplan.model.Binding;
import com.obvivio.birt.data.api.queryplan.model.ComputedColumn;
import com.obvivio.birt.data.api.queryplan.model.DataModel;
import com.obvivio.birt.data.api.queryplan.model.DataSet;
import com.obvivio.birt.data.api.queryplan.model.Expression;
import com.obvivio.birt.data.api.queryplan.model.Filter;
import com.obvivio.birt.data.api.queryplan.model.Group;
import com.obvivio.birt.data.api.queryplan.model.Groups;
import com.obvivio.birt.data.api.queryplan.model.OdaOperator;
import com.obvivio.birt.data.api.queryplan.model.Operator;
import com.obvivio.birt.data.api.queryplan.model.Query;
import com.obvivio.birt.data.api.queryplan.model.QueryPlan;
import com.obvivio.birt.data.api.queryplan.model.QueryText;
import com.obvivio.birt.data.api.queryplan.model.Sort;
import com.obvivio.birt.data.api.queryplan.model.Subqueries;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.eclipse.birt.data.engine.core.DataException;
import org.junit.Test;

public class QueryPlanWriterParserTest
{
	/**
	 * Reads the whole stream as one UTF-8 string: the delimiter \A matches only at the start of
	 * input, so the single token that next returns spans everything. An empty stream would make
	 * next throw NoSuchElementException rather than return an empty string.
	 */
	private static String text( InputStream in )
	{
		return new Scanner( in, "UTF-8" ).useDelimiter( "\\A" ).next( );
	}

	/**
	 * Every expression in the plan is made here with the same script type, so the parsed copies
	 * can be compared with equals against these.
	 */
	private static Expression expr( String value )
	{
		Expression e = new Expression( );
		e.setScriptType( "javascript" );
		e.setValue( value );
		return e;
	}

	/**
	 * Every element once, non-ASCII text and a subquery without a data set: the parsed plan equals
	 * the written one and writes the same XML again.
	 */
	@Test
	public void writesAndParsesBackEveryElement( ) throws DataException
	{
		// The plan is built so that each model element appears at least once; the data set's
		// original query text holds a non-ASCII character, which checks that UTF-8 survives
		// writing and parsing.
		Query q = new Query( );
		q.setName( "Q1" );
		q.setEffectiveQueryText( "select * from t where a > 1" );
		DataSet ds = new DataSet( );
		ds.setName( "DS1" );
		QueryText qt = new QueryText( );
		qt.setOriginal( "select * from t where name = 'café'" );
		qt.setEffective( "select * from t" );
		ds.setQueryText( qt );
		ComputedColumn cc = new ComputedColumn( );
		cc.setName( "CC" );
		cc.setPushDownable( true );
		cc.setExpression( expr( "row.a * 2" ) );
		ds.addComputedColumn( cc );
		Filter dsFilter = new Filter( );
		dsFilter.setExpression( expr( "row.a != null" ) );
		ds.addFilter( dsFilter );
		q.addDataSet( ds );

		Binding b = new Binding( );
		b.setName( "TOTAL" );
		b.setExpression( expr( "row.a" ) );
		AggrFunction af = new AggrFunction( );
		af.setBirtFunction( "SUM" );
		af.setOdaFunction( "oda.sum" );
		b.setAggrFunction( af );
		AggrOn on = new AggrOn( );
		on.addGroupName( "G1" );
		// The same group name is added twice on purpose: the assertion after parsing expects two
		// entries, so AggrOn keeps duplicates in order rather than collapsing them.
		on.addGroupName( "G1" );
		b.setAggrOn( on );
		q.addBinding( b );

		Filter f = new Filter( );
		f.setPushDownable( true );
		f.setOperand1( expr( "row.a" ) );
		f.setOperand2( expr( "1" ) );
		Operator op = new Operator( );
		op.setBirtOperator( "6" );
		OdaOperator oda = new OdaOperator( );
		oda.setExprId( "x.GreaterThan" );
		oda.setNegate( true );
		op.setOdaOperator( oda );
		f.setOperator( op );
		q.addFilter( f );

		Sort s = new Sort( );
		s.setAsc( true );
		s.setExpression( expr( "row.a" ) );
		q.addSort( s );

		// This subquery is shared by the group, the top-level query and the data model, and it has
		// no data set; after parsing its data set must come back as null.
		Query sub = new Query( );
		sub.setName( "SUB" );
		Subqueries subs = new Subqueries( );
		subs.addQuery( sub );
		Group g = new Group( );
		g.setName( "G1" );
		g.setSortKeyPushDown( true );
		// The data set filter and the query's sort object are reused inside the group, so the same
		// objects are written at several places in the tree.
		g.addFilter( dsFilter );
		g.addSort( s );
		g.setSubqueries( subs );
		Groups gs = new Groups( );
		gs.setPushDownable( true );
		gs.addGroup( g );
		q.setGroups( gs );
		q.setSubqueries( subs );

		DataModel dm = new DataModel( );
		dm.setName( "DM" );
		dm.addQuery( sub );
		dm.addComputedColumn( cc );
		q.setDataModel( dm );

		QueryPlan plan = new QueryPlan( );
		plan.addQuery( q );

		// write returns a stream that text consumes, so write is called again for the parser
		// instead of reusing this stream.
		String xml = text( QueryPlanWriter.write( plan ) );
		// The root element must carry its namespace prefix declaration exactly as written; the
		// whole XML is the assertion message, so a failure shows the document.
		assertTrue( xml, xml.contains( "<tns:QueryPlan xmlns:tns=\"http://www.obvivio.com/QueryPlan\">" ) );
		QueryPlan parsed = QueryPlanParser.parse( QueryPlanWriter.write( plan ) );
		Query p = parsed.getQueries( ).get( 0 );
		assertEquals( "select * from t where name = 'café'",
				( (DataSet) p.getDataSet( ).get( 0 ) ).getQueryText( ).getOriginal( ) );
		assertEquals( "x.GreaterThan", p.getFilters( ).get( 0 ).getOperator( ).getOdaOperator( ).getExprId( ) );
		assertEquals( 2, p.getBindings( ).get( 0 ).getAggrOn( ).getGroupNames( ).size( ) );
		assertNull( p.getSubqueries( ).getQueries( ).get( 0 ).getDataSet( ) );
		assertEquals( "DM", p.getDataModel( ).getName( ) );
		// equals on QueryPlan compares the whole tree, so this one check covers every element set
		// above; the next check then requires that writing the parsed plan gives identical XML
		// text, which fixes element order and formatting.
		assertEquals( plan, parsed );
		assertEquals( xml, text( QueryPlanWriter.write( parsed ) ) );
	}

	@Test
	public void emptyAndNullPlans( ) throws DataException
	{
		// A plan with no queries is written as a self-closing root element and parses back to an
		// empty query list.
		String xml = text( QueryPlanWriter.write( new QueryPlan( ) ) );
		assertTrue( xml, xml.contains( "<tns:QueryPlan xmlns:tns=\"http://www.obvivio.com/QueryPlan\"/>" ) );
		assertEquals( 0, QueryPlanParser.parse( QueryPlanWriter.write( new QueryPlan( ) ) ).getQueries( ).size( ) );
		// Null in either direction gives null instead of an exception.
		assertNull( QueryPlanWriter.write( null ) );
		assertNull( QueryPlanParser.parse( null ) );
	}

	@Test
	public void malformedDocumentFails( )
	{
		try
		{
			// The document ends inside an unclosed Query element, so XML parsing fails; fail marks
			// the test broken if parse returns normally.
			QueryPlanParser.parse( new ByteArrayInputStream( "<tns:QueryPlan><tns:Query>".getBytes( StandardCharsets.UTF_8 ) ) );
			fail( );
		}
		catch ( DataException e )
		{
			// The SAX failure must be kept as the cause of the DataException, not replaced by it.
			assertTrue( e.getCause( ) instanceof org.xml.sax.SAXException );
		}
	}
}
