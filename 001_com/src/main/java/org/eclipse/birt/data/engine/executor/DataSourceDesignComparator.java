/*
 * Decides whether two data source designs describe the same source, following the same order of
 * steps as the data set comparison. It checks identity first, then a base comparison that must
 * pass, then an OS comparison whose success settles equality. Failing that, only two data mart
 * designs can still match, by name, parameters, access type and version. A DataException while
 * reading parameters is logged as a warning and treated as a mismatch.
 */
package org.eclipse.birt.data.engine.executor;

import com.obvivio.birt.data.api.datamart.IDataMartDataSourceDesign;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.data.engine.api.IBaseDataSourceDesign;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.core.DataException;

/**
 * Comparator for dataSourceDesign.
 */
public class DataSourceDesignComparator
{
	private static Logger logger = Logger.getLogger( DataSourceDesignComparator.class.getName( ) );
	
	/**
	 * Check whether two dataSourceDesign is identical.
	 */
	public static boolean isEqualDataSourceDesign( IBaseDataSourceDesign dataSourceDesign1, IBaseDataSourceDesign dataSourceDesign2 )
	{
		if ( dataSourceDesign1 == dataSourceDesign2 )
			return true;

		boolean isBaseEqual = OSDataSourceDesignComparator.isEqualBaseDataSourceDesign( dataSourceDesign1, dataSourceDesign2 );
		if ( !isBaseEqual )
			return false;

		boolean isOSODAEqual = OSDataSourceDesignComparator.isEqualOSDataSourceDesign( dataSourceDesign1, dataSourceDesign2 );
		if ( isOSODAEqual )
			return true;

		if ( dataSourceDesign1 instanceof IDataMartDataSourceDesign
				&& dataSourceDesign2 instanceof IDataMartDataSourceDesign )
		{
			IDataMartDataSourceDesign ds1 = (IDataMartDataSourceDesign) dataSourceDesign1;
			IDataMartDataSourceDesign ds2 = (IDataMartDataSourceDesign) dataSourceDesign2;

			if ( !ComparatorUtil.isEqualString( ds1.getDataMartName( ),
					ds2.getDataMartName( ) ) )
			{
				return false;
			}
			try
			{
				if ( !isEqualDataMartParams( ds1.getDataMartParameters( ),
						ds2.getDataMartParameters( ) ) )
				{
					return false;
				}
			}
			catch ( DataException e1 )
			{
				logger.log( Level.WARNING, e1.getLocalizedMessage( ), e1 );
				return false;
			}
			if ( !ComparatorUtil.isEqualString( ds1.getAccessType( ),
					ds2.getAccessType( ) ) )
			{
				return false;
			}
			if ( ds1.getDataMartVersion( ) != ds2.getDataMartVersion( ) )
			{
				return false;
			}

			return true;
		}

		return false;
	}

	/**
	 * Maps match when they are the same object, or when they have equal size and every key of the
	 * first maps to a non-null list in the second of the same length, with expressions equal
	 * position by position. With equal sizes and every first-map key found, the key sets are
	 * identical, so the second map's keys need no separate pass.
	 */
	@SuppressWarnings("unchecked")
	private static boolean isEqualDataMartParams(
			Map<String, List<IScriptExpression>> params1,
			Map<String, List<IScriptExpression>> params2 )
	{
		if ( params1 == params2 )
		{
			return true;
		}
		else if ( params1 == null || params2 == null )
		{
			return false;
		}
		else
		{
			if ( params1.size( ) != params2.size( ) )
			{
				return false;
			}
			else
			{
				for ( Object key : params1.keySet( ) )
				{
					List<IScriptExpression> l1 = params1.get( key );
					List<IScriptExpression> l2 = params2.get( key );
					if ( l2 == null )
					{
						return false;
					}
					else if ( l1.size( ) != l2.size( ) )
					{
						return false;
					}

					// Order counts: the same expressions in a different order make the lists
					// differ.
					for ( int i = 0; i < l1.size( ); i++ )
					{
						if ( !ComparatorUtil.isEqualExpression( l1.get( i ),
								l2.get( i ) ) )
						{
							return false;
						}
					}
				}
				return true;
			}
		}
	}
}
