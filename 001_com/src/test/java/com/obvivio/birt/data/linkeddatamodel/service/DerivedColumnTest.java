/*
 * Exercises date-part group keys and conditional formulas by wiring them as an executor would.
 * Each referred column gets a value getter, then the formula is evaluated once per row. feedDate
 * installs getters that read the shared `row` field only when evaluate runs, so each test sets
 * `row` between evaluations instead of rewiring. DateTimeGroupKeyColumnMetaFactory supplies either
 * a plain decorated column or a formula-backed one, and ConditionalExpressionFormula can refer to
 * such a formula column in turn.
 */
package com.obvivio.birt.data.linkeddatamodel.service;

import static org.junit.Assert.assertEquals;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IFormula;
import com.obvivio.birt.data.linkeddatamodel.api.IValueGetter;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta.ColumnDecorator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.junit.Test;

/**
 * Date parts and conditional formulas evaluated as the executor does: a value getter for each
 * referred column, then evaluate once per row.
 */
public class DerivedColumnTest
{
	/**
	 * A date column and a string column with no decorator; the group keys and conditions below are
	 * built on them.
	 */
	private static final IColumnMeta DAY = new ColumnMeta( null, "day", DataType.DATE_TYPE, 4, ColumnDecorator.NONE );
	private static final IColumnMeta CITY = new ColumnMeta( null, "city", DataType.STRING_TYPE, 1, ColumnDecorator.NONE );

	/**
	 * The value currently fed to every date getter; null exercises the null paths of the formulas.
	 */
	private Object row;

	/**
	 * Feeds each referred column from the current row: the date itself, or one of its parts.
	 */
	private void feedDate( IFormula formula ) throws LinkedDataModelException
	{
		// One getter per referred column. Each getter reads `row` when called, so reassigning
		// `row` later changes what evaluate sees.
		for ( final IColumnMeta meta : formula.getReferredColumn( ) )
		{
			formula.setValueGetter( meta, new IValueGetter( ) {

				public Object get( ) throws LinkedDataModelException
				{
					// A null date gives null for every part, and an undecorated column gets the
					// date itself.
					if ( row == null || meta.getDecorateType( ) == ColumnDecorator.NONE )
						return row;
					// Uses the default time zone, the same one date() and time() build their dates
					// in, so the parts read back match the arguments.
					Calendar calendar = new GregorianCalendar( );
					calendar.setTime( (Date) row );
					switch ( meta.getDecorateType( ) )
					{
						case YEAR :
							return calendar.get( Calendar.YEAR );
						case MONTH :
							// Calendar months are 0-based, so one is added to give 1 to 12.
							return calendar.get( Calendar.MONTH ) + 1;
						case DAYOFMONTH :
							return calendar.get( Calendar.DAY_OF_MONTH );
						case DAYOFYEAR :
							return calendar.get( Calendar.DAY_OF_YEAR );
						case HOUR :
							return calendar.get( Calendar.HOUR_OF_DAY );
						case MINUTE :
							return calendar.get( Calendar.MINUTE );
						default :
							// Any other decorator fails the test immediately rather than feeding a
							// wrong value.
							throw new IllegalStateException( meta.getDecorateType( ).name( ) );
					}
				}
			} );
		}
	}

	private static Date date( int year, int month, int day )
	{
		// Takes a 1-based month and converts it to Calendar's 0-based one, at midnight local time.
		return new GregorianCalendar( year, month - 1, day ).getTime( );
	}

	private static Date time( int year, int month, int day, int hour, int minute )
	{
		return new GregorianCalendar( year, month - 1, day, hour, minute ).getTime( );
	}

	private static IFormula formula( IColumnMeta meta )
	{
		// The formula is reached through the concrete ColumnMeta; formula-backed group columns are
		// expected to be of that class.
		return ( (ColumnMeta) meta ).getFormula( );
	}

	@Test
	public void datePartsGroupDates( ) throws Exception
	{
		List<IColumnMeta> noParent = Collections.<IColumnMeta> emptyList( );
		// a year is read straight from the column, as an int
		IColumnMeta year = DateTimeGroupKeyColumnMetaFactory.getGroupColumnMeta( noParent, DAY, ColumnDecorator.YEAR, 0, null );
		// Without a parent and with interval 0, a year group is just the date column decorated
		// with YEAR, and its type becomes integer.
		assertEquals( new ColumnMeta( null, "day", DataType.DATE_TYPE, 4, ColumnDecorator.YEAR ), year );
		assertEquals( DataType.INTEGER_TYPE, year.getDataType( ) );
		// under a date parent a month is read straight too
		IColumnMeta month = DateTimeGroupKeyColumnMetaFactory.getGroupColumnMeta( Arrays.asList( year ), DAY, ColumnDecorator.MONTH, 0, null );
		assertEquals( ColumnDecorator.MONTH, month.getDecorateType( ) );

		// alone, a day of month keeps its year and month so that days of different months differ
		IColumnMeta dayOfMonth = DateTimeGroupKeyColumnMetaFactory.getGroupColumnMeta( noParent, DAY, ColumnDecorator.DAYOFMONTH, 1, null );
		assertEquals( ColumnDecorator.FORMULA, dayOfMonth.getDecorateType( ) );
		feedDate( formula( dayOfMonth ) );
		row = date( 2016, 8, 20 );
		// The expected key fits year * 1000000 + month * 1000 + day: 2016000000 + 8000 + 20 =
		// 2016008020. A null date gives 0.
		assertEquals( 2016008020L, formula( dayOfMonth ).evaluate( ) );
		row = null;
		assertEquals( 0L, formula( dayOfMonth ).evaluate( ) );

		// months in intervals of 3 from a start date; earlier dates all fall in 0
		IColumnMeta quarterly = DateTimeGroupKeyColumnMetaFactory.getGroupColumnMeta( noParent, DAY, ColumnDecorator.MONTH, 3, date( 2016, 2, 1 ) );
		// the date itself, its year and its month
		assertEquals( 3, formula( quarterly ).getReferredColumn( ).size( ) );
		feedDate( formula( quarterly ) );
		row = date( 2016, 1, 31 );
		// January 31st precedes the start date, giving 0. The expected keys fit year * 1000 +
		// (month - 1) / 3: July gives 6 / 3 = 2, September 8 / 3 = 2 and October 9 / 3 = 3.
		assertEquals( 0L, formula( quarterly ).evaluate( ) );
		row = date( 2016, 7, 1 );
		assertEquals( 2016002L, formula( quarterly ).evaluate( ) );
		row = date( 2016, 9, 30 );
		assertEquals( 2016002L, formula( quarterly ).evaluate( ) );
		row = date( 2016, 10, 1 );
		assertEquals( 2016003L, formula( quarterly ).evaluate( ) );
	}

	@Test
	public void intervalsOfYearsAndTimes( ) throws Exception
	{
		List<IColumnMeta> noParent = Collections.<IColumnMeta> emptyList( );
		// years in intervals of 2: 2015 and 2016 share a key, 2017 starts the next
		IColumnMeta years = DateTimeGroupKeyColumnMetaFactory.getGroupColumnMeta( noParent, DAY, ColumnDecorator.YEAR, 2, null );
		feedDate( formula( years ) );
		row = date( 2015, 1, 1 );
		// The expected keys fit (year - 1) / 2: 2014 / 2 = 1007, 2015 / 2 = 1007 and 2016 / 2 =
		// 1008.
		assertEquals( 1007L, formula( years ).evaluate( ) );
		row = date( 2016, 12, 31 );
		assertEquals( 1007L, formula( years ).evaluate( ) );
		row = date( 2017, 1, 1 );
		assertEquals( 1008L, formula( years ).evaluate( ) );

		// hours in intervals of 3 count from hour 0: 0..2, then 3..5 (May 1st, 2024 is day 122)
		IColumnMeta hours = DateTimeGroupKeyColumnMetaFactory.getGroupColumnMeta( noParent, DAY, ColumnDecorator.HOUR, 3, null );
		feedDate( formula( hours ) );
		row = time( 2024, 5, 1, 0, 30 );
		// Fits year * 1000000 + day of year * 1000 + hour / 3: 2024000000 + 122000 + 0. At 3:00
		// the last part becomes 1.
		assertEquals( 2024122000L, formula( hours ).evaluate( ) );
		row = time( 2024, 5, 1, 2, 59 );
		assertEquals( 2024122000L, formula( hours ).evaluate( ) );
		row = time( 2024, 5, 1, 3, 0 );
		assertEquals( 2024122001L, formula( hours ).evaluate( ) );

		// a minute keeps its year, day and hour, past the int range
		IColumnMeta minutes = DateTimeGroupKeyColumnMetaFactory.getGroupColumnMeta( noParent, DAY, ColumnDecorator.MINUTE, 1, null );
		feedDate( formula( minutes ) );
		row = time( 2024, 5, 1, 10, 59 );
		// 2024 * 10^9 + 122 * 10^6 + 10 * 1000 + 59 = 2024122010059, beyond Integer.MAX_VALUE,
		// hence the long key.
		assertEquals( 2024122010059L, formula( minutes ).evaluate( ) );
	}

	@Test
	public void conditionsOnNulls( ) throws Exception
	{
		// A one-element array lets the anonymous getter, which can only capture final variables,
		// see each new city set below.
		final Object[] city = new Object[1];
		IValueGetter cityGetter = new IValueGetter( ) {

			public Object get( )
			{
				return city[0];
			}
		};
		ConditionalExpressionFormula isNull = new ConditionalExpressionFormula( "noCity", CITY, IConditionalExpression.OP_NULL, null, null );
		assertEquals( Arrays.asList( CITY ), isNull.getReferredColumn( ) );
		isNull.setValueGetter( CITY, cityGetter );
		// OP_NULL is true only while the getter returns null.
		assertEquals( Boolean.TRUE, isNull.evaluate( ) );
		city[0] = "Rome";
		assertEquals( Boolean.FALSE, isNull.evaluate( ) );

		// Each operand is a list of one value, one list per accepted city.
		List<List<Object>> operands = new ArrayList<List<Object>>( );
		operands.add( Arrays.<Object> asList( "Rome" ) );
		operands.add( Arrays.<Object> asList( "Oslo" ) );
		CollectionConditionalExpressionFormula in = new CollectionConditionalExpressionFormula( "inRomeOslo",
				Arrays.asList( CITY ), IConditionalExpression.OP_IN, operands );
		CollectionConditionalExpressionFormula notIn = new CollectionConditionalExpressionFormula( "notInRomeOslo",
				Arrays.asList( CITY ), IConditionalExpression.OP_NOT_IN, operands );
		in.setValueGetter( CITY, cityGetter );
		notIn.setValueGetter( CITY, cityGetter );
		assertEquals( true, in.evaluate( ) );
		city[0] = "Lima";
		assertEquals( false, in.evaluate( ) );
		assertEquals( true, notIn.evaluate( ) );
		city[0] = null;
		// A null city matches no operand, so IN is false and NOT IN is true.
		assertEquals( false, in.evaluate( ) );
		assertEquals( true, notIn.evaluate( ) );
	}

	@Test
	public void conditionOnAFormulaReachesItsColumns( ) throws Exception
	{
		// a condition on a date part key: the getters go down to the date part formula
		IColumnMeta dayOfMonth = DateTimeGroupKeyColumnMetaFactory.getGroupColumnMeta( Collections.<IColumnMeta> emptyList( ), DAY,
				ColumnDecorator.DAYOFMONTH, 1, null );
		ConditionalExpressionFormula late = new ConditionalExpressionFormula( "late", dayOfMonth, IConditionalExpression.OP_GT,
				new ColumnMeta( "limit", DataType.INTEGER_TYPE, new ConstantFormula( 2016008015 ) ), null );
		// The condition refers to the date part formula's own columns, so feedDate wires the
		// underlying date getters through it.
		assertEquals( formula( dayOfMonth ).getReferredColumn( ), late.getReferredColumn( ) );
		feedDate( late );
		row = date( 2016, 8, 20 );
		// August 20th gives key 2016008020, above the limit 2016008015; August 10th gives
		// 2016008010, which is not.
		assertEquals( Boolean.TRUE, late.evaluate( ) );
		row = date( 2016, 8, 10 );
		assertEquals( Boolean.FALSE, late.evaluate( ) );
	}

	/**
	 * A formula with no referred columns and no child formulas. It returns its fixed value, so it
	 * adds no getters to the condition that uses it.
	 */
	private static class ConstantFormula extends com.obvivio.birt.data.linkeddatamodel.api.BaseFormula
	{
		private Object value;

		ConstantFormula( Object value )
		{
			super( "constant", DataType.INTEGER_TYPE, new ArrayList<IColumnMeta>( ), new ArrayList<IFormula>( ) );
			this.value = value;
		}

		public Object evaluate( )
		{
			return value;
		}
	}
}
