/*
 * Checks two executor pieces: the comparators that decide whether two data set or data source
 * designs are equal, and a populator wrapper that caps the rows fetched and maps each row onto a
 * target result class. The design factories vary only the query text or the HOME property. Query
 * context visitors from QueryContextVisitorUtil are attached to show that equal designs also need
 * equal recorded query models. The row cap test feeds three generated rows through
 * CountLimitDataSetPopulator, with limits of 2 and then 0.
 */
package org.eclipse.birt.data.engine.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obvivio.birt.data.api.queryplan.example.QueryPlanExample;

import java.util.Arrays;

import org.eclipse.birt.data.engine.api.querydefn.FilterDefinition;
import org.eclipse.birt.data.engine.api.querydefn.OdaDataSetDesign;
import org.eclipse.birt.data.engine.api.querydefn.OdaDataSourceDesign;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.impl.QueryContextVisitorUtil;
import org.eclipse.birt.data.engine.odi.IDataSetPopulator;
import org.eclipse.birt.data.engine.odi.IResultClass;
import org.eclipse.birt.data.engine.odi.IResultObject;
import org.junit.Test;

public class DesignComparatorAndRowCapTest
{
	/**
	 * Every field except the query text is fixed, so two designs from this factory differ in
	 * nothing else.
	 */
	private static OdaDataSetDesign dataSet( String queryText ) throws Exception
	{
		OdaDataSetDesign design = new OdaDataSetDesign( "DS1" );
		design.setDataSource( "SRC" );
		design.setExtensionID( "ext.dataSet" );
		design.setQueryText( queryText );
		return design;
	}

	/**
	 * Likewise, only the HOME public property varies between sources built here.
	 */
	private static OdaDataSourceDesign dataSource( String home ) throws Exception
	{
		OdaDataSourceDesign design = new OdaDataSourceDesign( "SRC" );
		design.setExtensionID( "ext" );
		design.addPublicProperty( "HOME", home );
		return design;
	}

	/**
	 * The query model the visitor recorded for a design, with a filter when one is given.
	 */
	private static Object visitor( String filter ) throws Exception
	{
		QueryDefinition qd = new QueryDefinition( );
		if ( filter != null )
			qd.addFilter( new FilterDefinition( new ScriptExpression( filter ) ) );
		// An app context built from nulls is still enough for createQueryContextVisitor to return
		// a visitor recording qd.
		return QueryContextVisitorUtil.createQueryContextVisitor( qd, QueryPlanExample.appContext( null, null, null ) );
	}

	@Test
	public void comparesDesignsForCacheReuse( ) throws Exception
	{
		assertTrue( DataSetDesignComparator.isEqualDataSetDesign( dataSet( "select a" ), dataSet( "select a" ) ) );
		assertFalse( DataSetDesignComparator.isEqualDataSetDesign( dataSet( "select a" ), dataSet( "select b" ) ) );

		OdaDataSetDesign d1 = dataSet( "select a" ), d2 = dataSet( "select a" );
		d1.setQueryContextVisitor( visitor( "row.a > 1" ) );
		d2.setQueryContextVisitor( visitor( "row.a > 1" ) );
		assertTrue( DataSetDesignComparator.isEqualDataSetDesign( d1, d2 ) );
		// Same query text, but a different filter constant in the recorded model makes the designs
		// unequal; a visitor on only one side does too.
		d2.setQueryContextVisitor( visitor( "row.a > 2" ) );
		assertFalse( DataSetDesignComparator.isEqualDataSetDesign( d1, d2 ) );
		d2.setQueryContextVisitor( null );
		assertFalse( DataSetDesignComparator.isEqualDataSetDesign( d1, d2 ) );

		assertTrue( DataSourceDesignComparator.isEqualDataSourceDesign( dataSource( "/a" ), dataSource( "/a" ) ) );
		assertFalse( DataSourceDesignComparator.isEqualDataSourceDesign( dataSource( "/a" ), dataSource( "/b" ) ) );
	}

	/**
	 * Rows past the limit are not given; fields are taken by name, and a field the source row
	 * lacks is null; a limit of 0 caps nothing.
	 */
	@Test
	public void capsTheRowsFetched( ) throws Exception
	{
		// Source fields are A then B, and target fields are B then C, so B moves from position 2
		// to 1 and C has no source field.
		final IResultClass source = new ResultClass( Arrays.asList(
				new ResultFieldMetadata( 1, "A", "A", Integer.class, null, false ),
				new ResultFieldMetadata( 2, "B", "B", String.class, null, false ) ) );
		IResultClass target = new ResultClass( Arrays.asList(
				new ResultFieldMetadata( 1, "B", "B", String.class, null, false ),
				new ResultFieldMetadata( 2, "C", "C", String.class, null, false ) ) );
		class Rows implements IDataSetPopulator
		{
			int n;

			public IResultObject next( )
			{
				// Yields (0, b0), (1, b1), (2, b2) and then null; n is read for the first element
				// before n++ runs, so both elements use the same value.
				return n < 3 ? new ResultObject( source, new Object[]{ n, "b" + n++ } ) : null;
			}
		}

		CountLimitDataSetPopulator capped = new CountLimitDataSetPopulator( new Rows( ), 2, target );
		IResultObject first = capped.next( );
		// Target index 1 is B, filled by name from source B; index 2 is C, which the source lacks.
		assertEquals( "b0", first.getFieldValue( 1 ) );
		assertNull( first.getFieldValue( 2 ) );
		assertEquals( "b1", capped.next( ).getFieldValue( "B" ) );
		// With a limit of 2, the third row exists but is withheld.
		assertNull( capped.next( ) );

		CountLimitDataSetPopulator all = new CountLimitDataSetPopulator( new Rows( ), 0, target );
		int count = 0;
		while ( all.next( ) != null )
			count++;
		// A limit of 0 passes all three rows and stops at the source's null.
		assertEquals( 3, count );
	}
}
