/*
 * Decides whether two data set designs describe the same data set. ODA designs must first agree on
 * their query context: both or neither have a visitor, and two Query models must be equal. The
 * base comparison must then pass, and a passing OS comparison settles equality. Failing that, only
 * two data mart designs or two derived designs can still match, each kind by its own fields.
 */
package org.eclipse.birt.data.engine.executor;

import com.obvivio.birt.data.api.datamart.IDataMartDataSetDesign;
import com.obvivio.birt.data.api.dataset.DerivedDataSetDesign;
import com.obvivio.birt.data.api.queryplan.model.Query;

import java.util.Arrays;

import org.eclipse.birt.data.engine.api.IBaseDataSetDesign;
import org.eclipse.birt.data.engine.api.querydefn.OdaDataSetDesign;
import org.eclipse.birt.data.engine.impl.IQueryContextVisitor;
import org.eclipse.birt.data.engine.impl.QueryContextVisitorUtil;

/**
 * Comparator for dataSetDesign.
 */
public class DataSetDesignComparator
{
	/**
	 * Check whether two dataSetDesign is identical.
	 */
	public static boolean isEqualDataSetDesign( IBaseDataSetDesign dataSetDesign1, IBaseDataSetDesign dataSetDesign2 )
	{
		if ( dataSetDesign1 == dataSetDesign2 )
			return true;
		
		if ( dataSetDesign1 instanceof OdaDataSetDesign &&
			 dataSetDesign2 instanceof OdaDataSetDesign )
		{
			IQueryContextVisitor visitor1 = (IQueryContextVisitor) ((OdaDataSetDesign)dataSetDesign1).getQueryContextVisitor( );
			IQueryContextVisitor visitor2 = (IQueryContextVisitor) ((OdaDataSetDesign)dataSetDesign2).getQueryContextVisitor( );
			// When both visitors exist but either query is not a Query model, no query check is
			// made here and the later checks decide.
			if ((visitor1 == null) && (visitor2 != null))
				return false;
			if ((visitor1 != null) && (visitor2 == null))
				return false;
			if (visitor1 != null && visitor2 != null)
			{
				Object query1 = QueryContextVisitorUtil.getVisitorQuery( visitor1 );
				Object query2 = QueryContextVisitorUtil.getVisitorQuery( visitor2 );
				if (query1 instanceof Query && query2 instanceof Query)
				{
					if (!((Query)query1).equals( query2 ))
						return false;
				}
			}
		}
		
		boolean isBaseEqual = OSDataSetDesignComparator.isEqualBaseDataSetDesign( dataSetDesign1, dataSetDesign2 );
		if ( !isBaseEqual )
			return false;

		// The data mart and derived branches below run only when this comparison returns false.
		boolean isOSODAEqual = OSDataSetDesignComparator.isEqualOSDataSetDesign( dataSetDesign1, dataSetDesign2 );
		if ( isOSODAEqual )
			return true;

		if ( dataSetDesign1 instanceof IDataMartDataSetDesign
				&& dataSetDesign2 instanceof IDataMartDataSetDesign )
		{
			IDataMartDataSetDesign ds1 = (IDataMartDataSetDesign) dataSetDesign1;
			IDataMartDataSetDesign ds2 = (IDataMartDataSetDesign) dataSetDesign2;

			if ( !ComparatorUtil.isEqualString( ds1.getDataMartDataSetName( ),
					ds2.getDataMartDataSetName( ) ) )
			{
				return false;
			}
			// Recurses into this method, so the referenced designs get the same full comparison.
			if ( !isEqualDataSetDesign( ds1.getReferencedDataSet( ),
					ds2.getReferencedDataSet( ) ) )
			{
				return false;
			}
			// The referenced data sets must also name the same data source.
			if ( !ComparatorUtil.isEqualString( ds1.getReferencedDataSet( ).getDataSourceName( ),
					ds2.getReferencedDataSet( ).getDataSourceName( ) ) )
			{
				return false;
			}

			return true;
		}
		else if ( dataSetDesign1 instanceof DerivedDataSetDesign
				&& dataSetDesign2 instanceof DerivedDataSetDesign )
		{
			DerivedDataSetDesign thisDesign = (DerivedDataSetDesign) dataSetDesign1;
			DerivedDataSetDesign thatDesign = (DerivedDataSetDesign) dataSetDesign2;

			// Arrays.deepEquals compares the source names element by element, so the same names in
			// another order differ, and two null arrays count as equal.
			if ( ComparatorUtil.isEqualString( thisDesign.getExtensionID( ),
					thatDesign.getExtensionID( ) )
					&& ComparatorUtil.isEqualString( thisDesign.getQueryText( ),
							thatDesign.getQueryText( ) )
					&& Arrays.deepEquals( thisDesign.getSourceDataSetNames( ),
							thatDesign.getSourceDataSetNames( ) ) )
			{
				return true;
			}

			return false;
		}
		
		// Any other pairing, including two designs of different kinds, counts as different.
		return false;
	}
}
