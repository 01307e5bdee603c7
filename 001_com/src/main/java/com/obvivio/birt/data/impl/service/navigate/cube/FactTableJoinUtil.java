/*
 * Stores rows of bound values in a tree of nested LinkedHashMaps keyed by a fixed number of join
 * keys, then looks fact rows up in it. pushKey adds or replaces an entry. calculateValues walks
 * the same path for a fact row and, on a hit, builds the output row from the row's dimension
 * member keys, its measures and the stored values.
 */
package com.obvivio.birt.data.impl.service.navigate.cube;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.olap.data.api.cube.IDimension;
import org.eclipse.birt.data.engine.olap.data.impl.Cube;
import org.eclipse.birt.data.engine.olap.data.impl.dimension.Dimension;
import org.eclipse.birt.data.engine.olap.data.impl.dimension.DimensionRow;
import org.eclipse.birt.data.engine.olap.data.impl.dimension.Member;

/**
 * Holds join keys in nested maps and joins them with fact table rows.
 */
public class FactTableJoinUtil
{
	/**
	 * Root of the tree: each map level is indexed by one key, and the last level maps to the
	 * stored Object[].
	 */
	private LinkedHashMap<Object,Object> candidateKeys;
	
	private int numberOfKeys;
	
	private IDimension[] dimensions;

	public FactTableJoinUtil(int numberOfKeys,Cube cube)
	{
		this.candidateKeys = new LinkedHashMap<Object,Object>();
		this.numberOfKeys = numberOfKeys;
		this.dimensions = cube.getDimesions();
		
	}

	/**
	 * Missing inner maps are created on the way down, and pushing the same full key twice keeps
	 * only the later bindingValues. keys must hold exactly numberOfKeys entries, at least one.
	 */
	public void pushKey( Object[] keys, Object[] bindingValues )
	{
		assert keys!=null&&keys.length==this.numberOfKeys;
		HashMap<Object,Object> currentKey = this.candidateKeys;
		for(int i=0;i<keys.length-1;i++)
		{
			HashMap<Object,Object> candidate = (HashMap<Object,Object>)currentKey.get(keys[i]);
			if(candidate==null)
			{
				candidate = new LinkedHashMap<Object,Object>();
				currentKey.put(keys[i], candidate);
			}
			currentKey = candidate;
		}
		currentKey.put(keys[keys.length-1], bindingValues);
	}
	
	/**
	 * A key missing at any depth means no match and is returned as null rather than thrown.
	 */
	public Object[] calculateValues(Object[] keys, int[] dimensionPositions, Object[] measures) throws DataException
	{
		assert keys!=null&&keys.length==this.numberOfKeys;
		HashMap<Object,Object> currentKey = this.candidateKeys;
		for(int i=0;i<keys.length-1;i++)
		{
			if(!currentKey.containsKey(keys[i]))
				return null;
			currentKey =  (HashMap<Object,Object>)currentKey.get(keys[i]);
		}
		if(!currentKey.containsKey(keys[keys.length-1]))
			return null;
		Object[] aggrValues = (Object[])currentKey.get(keys[keys.length-1]);
		try
		{
			return getValues( dimensionPositions, measures, aggrValues );
		}
		catch ( IOException e )
		{
			throw new DataException(e.getLocalizedMessage(),e); 
		}
	}

	/**
	 * dimensionPositions[i] is read from dimensions[i], so positions must follow the cube's
	 * dimension order. Only members with a single key value contribute that value, and multi-key
	 * members add nothing. Example: two dimensions with two single-key members each, one measure
	 * and two stored values give a row of 4 + 1 + 2 = 7 values.
	 */
	private Object[] getValues( int[] dimensionPositions, Object[] measures, Object[] aggrValues ) throws IOException
	{
		List<Object> values = new ArrayList<Object>();
		for(int i=0;i<dimensionPositions.length;i++)
		{
			DimensionRow dimRow = (DimensionRow)((Dimension) dimensions[i]).getRowByPosition(dimensionPositions[i]);
			Member[] members = dimRow.getMembers();
			for(Member member:members)
			{
				if(member.getKeyValues().length==1)
					values.add(member.getKeyValues()[0]);
			}
		}
		for(int i=0;i<measures.length;i++)
		{
			values.add(measures[i]);
		}
		Object[] result = new Object[values.size()+aggrValues.length];
		System.arraycopy( values.toArray(), 0, result,0, values.size());
		System.arraycopy( aggrValues, 0, result, values.size(), aggrValues.length);
		return result;
	}
}
