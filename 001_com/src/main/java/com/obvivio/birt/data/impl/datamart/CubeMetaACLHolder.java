package com.obvivio.birt.data.impl.datamart;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * ACL holder of a cube, with its measure and dimension ACL holders.
 */

public class CubeMetaACLHolder extends ACLHolder
{
	/**
	 * Measures and dimensions are kept in insertion order, which is the order they are saved and
	 * loaded.
	 */
	private List<MeasureACLHolder> measures = new ArrayList<MeasureACLHolder>( );
	private List<DimensionACLHolder> dimensions = new ArrayList<DimensionACLHolder>( );

	/**
	 * 
	 * @param name
	 * @param acls
	 * @param indexedAllACLs
	 */
	public CubeMetaACLHolder( String name, List<String> acls, Map<String,Integer> indexedAllACLs )
	{
		// This form takes ACL names and resolves them through the indexed map of all ACLs.
		super( name, acls ,indexedAllACLs );
	}
	
	/**
	 * 
	 * @param acls
	 * @param name
	 */
	public CubeMetaACLHolder( List<Integer> acls, String name )
	{
		// This form takes already resolved ACL indexes, as read back from a stream.
		super( acls , name );
	}

	public List<MeasureACLHolder> getMeasures( )
	{
		return measures;
	}

	/**
	 * 
	 * @param measure
	 */
	public void addMeasure( MeasureACLHolder measure )
	{
		measures.add( measure );
	}

	public List<DimensionACLHolder> getDimensions( )
	{
		return dimensions;
	}

	/**
	 * 
	 * @param dimension
	 */
	public void addDimension( DimensionACLHolder dimension )
	{
		dimensions.add( dimension );
	}
}
