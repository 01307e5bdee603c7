package com.obvivio.birt.data.linkeddatamodel.service;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.BaseFormula;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.olap.data.util.CompareUtil;

/**
 * Formula that turns a date column into one long key: the year, the parent levels needed to keep
 * the key unique, then the requested level grouped into buckets of interval.
 */
public class TimeInterval extends BaseFormula
{
	private Date intervalStarted;
	private IntervalValueGetter intervalValueGetter;
	
	public TimeInterval( IColumnMeta.ColumnDecorator timeType, IColumnMeta referredColumn, int interval, Object intervalStarted ) throws LinkedDataModelException
	{
		super( referredColumn.getName( ), DataType.INTEGER_TYPE,
				getReferredColumn( referredColumn, timeType, intervalStarted ),
				new ArrayList<String>( ) );
		try
		{
			this.intervalStarted = DataTypeUtil.toDate( intervalStarted );
			// Interval 0 and 1 both keep the level value unchanged.
			if ( interval == 0 || interval == 1 )
				intervalValueGetter = new OneIntervalValueGetter( );
			else
			{
				switch ( timeType )
				{
					case YEAR :
					case QUARTER :
					case MONTH :
					case DAYOFMONTH :
					case DAYOFWEEK :
					case DAYOFYEAR :
					case WEEKOFMONTH :
					case WEEKOFYEAR :
						intervalValueGetter = new IntervalValueGetterByDiv( interval, 1 );
						break;
					case HOUR :
					case MINUTE :
					case SECOND :
						// these levels start at 0
						intervalValueGetter = new IntervalValueGetterByDiv( interval, 0 );
				}
			}
		}
		catch ( BirtException e )
		{
			throw LinkedDataModelException.wrap( e );
		}
	}
	
	/**
	 * Order matters: evaluate reads the first entry as the raw date when intervalStarted is set,
	 * and always reads the last entry as the level being bucketed. Parent levels sit in between so
	 * that, for example, day of month stays distinct across months.
	 */
	public static List<IColumnMeta> getReferredColumn( IColumnMeta original,
			IColumnMeta.ColumnDecorator timeInterval, Object intervalStarted ) throws LinkedDataModelException
	{
		List<IColumnMeta> referred = new ArrayList<IColumnMeta>( );
		List<IColumnMeta.ColumnDecorator> hierarchyMaintainDecorator = new ArrayList<IColumnMeta.ColumnDecorator>( );
		hierarchyMaintainDecorator.add( IColumnMeta.ColumnDecorator.YEAR );
		switch ( timeInterval )
		{
			case YEAR :
			case QUARTER :
			case MONTH :
			case DAYOFYEAR :
			case WEEKOFYEAR :
				break;
			case DAYOFWEEK :
				hierarchyMaintainDecorator.add( IColumnMeta.ColumnDecorator.WEEKOFYEAR );
				break;
			case DAYOFMONTH :
			case WEEKOFMONTH :
				hierarchyMaintainDecorator.add( IColumnMeta.ColumnDecorator.MONTH );
				break;
			case HOUR :
				hierarchyMaintainDecorator.add( IColumnMeta.ColumnDecorator.DAYOFYEAR );
				break;
			case MINUTE :
				hierarchyMaintainDecorator.add( IColumnMeta.ColumnDecorator.DAYOFYEAR );
				hierarchyMaintainDecorator.add( IColumnMeta.ColumnDecorator.HOUR );
				break;
			case SECOND :
				hierarchyMaintainDecorator.add( IColumnMeta.ColumnDecorator.DAYOFYEAR );
				hierarchyMaintainDecorator.add( IColumnMeta.ColumnDecorator.HOUR );
				hierarchyMaintainDecorator.add( IColumnMeta.ColumnDecorator.MINUTE );
				break;
			
		}
		// a year is its own parent level
		if ( timeInterval != IColumnMeta.ColumnDecorator.YEAR )
			hierarchyMaintainDecorator.add( timeInterval );
		
		// The raw column is only needed for the comparison against intervalStarted.
		if ( intervalStarted != null )
		{
			referred.add( original );
		}
		
		for ( IColumnMeta.ColumnDecorator deco : hierarchyMaintainDecorator )
		{
			IColumnMeta result = null;
			// A joined column is decorated on its column in the joined data set and then wrapped,
			// so the value is still read through the join.
			if ( original.getDecorateType( ) != IColumnMeta.ColumnDecorator.JOINED )
			{
				result = new ColumnMeta( original.getDataSet( ),
						original.getName( ) + ":" + deco.toString( ),
						original.getDataType( ),
						original.getPosition( ),
						deco );
			}
			else
			{
				IColumnMeta meta = ( (ColumnMeta) original ).getColumnInJoinedDataSet( );
				IColumnMeta newOriginal = new ColumnMeta( meta.getDataSet( ),
						meta.getName( ) + ":" + deco.toString( ),
						meta.getDataType( ),
						meta.getPosition( ),
						deco );
				result = new ColumnMeta( original.getName( ) + ":" + deco.toString( ),
						original.getPosition( ),
						original.getDataSet( ),
						newOriginal );
			}
			referred.add( result );
		}
		return referred;
	}
	
	public Object evaluate( ) throws LinkedDataModelException
	{
		try
		{
			long result = 0;
			// Dates before intervalStarted all fall into key 0.
			if ( intervalStarted != null )
			{
				if ( CompareUtil.compare( getValueGetter( referredColumn.get( 0 ) )
						.get( ),
						intervalStarted ) < 0 )
				{
					return 0L;
				}
			}
			Object obj = null;
			// Each level takes three decimal digits and a null value counts as 0; with YEAR=5,
			// MONTH=7 and bucket 2 the key is 5007002. Only the first level may reach 1000 without
			// spilling into the digits of the others. The key is a long, as a year followed by
			// three levels or more passes the int range.
			for ( int i = intervalStarted == null ? 0 : 1; i < referredColumn.size( ) - 1; i++ )
			{
				obj = getValueGetter( referredColumn.get( i ) ).get( );
				result = result * 1000 + ( obj == null ? 0
						: DataTypeUtil.toInteger( obj ).intValue( ) );
			}
			obj = getValueGetter( referredColumn.get( referredColumn.size( ) - 1 ) ).get( );
			result = result * 1000 + ( obj == null ? 0
					: intervalValueGetter.get( DataTypeUtil.toInteger( obj )
							.intValue( ) ) );
			return result;
		}
		catch ( BirtException e )
		{
			throw LinkedDataModelException.wrap( e );
		}
	}
	
	private interface IntervalValueGetter
	{
		
		public int get( int originalValue );
	}
	
	private class OneIntervalValueGetter implements IntervalValueGetter
	{
		
		public int get( int originalValue )
		{
			return originalValue;
		}
	}
	
	private class IntervalValueGetterByDiv
			implements
				IntervalValueGetter
	{
		
		private int interval;
		private int first;
		
		public IntervalValueGetterByDiv( int interval, int first )
		{
			this.interval = interval;
			this.first = first;
		}
		
		/**
		 * Counts values from first and returns a 0-based bucket: with interval 3 and first 1, values
		 * 1..3 give 0, 4..6 give 1, and 7 gives 2; with first 0, values 0..2 give 0.
		 */
		public int get( int originalValue )
		{
			return ( originalValue - first ) / interval;
		}
	}
}
