/*
 * Stores fixed-length key tuples as a tree of nested HashMaps, with one map depth per key position
 * and optional aggregate values at each tuple's leaf. match walks the same path and records the
 * leaf's aggregate values, so getAggrValues reflects only the most recent match call.
 */
package com.obvivio.birt.data.impl.service.navigate.cube;

import java.util.HashMap;

public class FactableJoinAggregationUtil {

	/**
	 * Root of the key tree; each value is the map for the next key position.
	 */
	private HashMap<Object, HashMap> candidateKeys = new HashMap<Object, HashMap>();
	private int numberOfKeys;
	
	protected static final String AGGR_VALUES = "AGGR_VALUES";
	private Object[] aggrValues;
	
	public FactableJoinAggregationUtil( int numberOfKeys ){
		this.numberOfKeys = numberOfKeys;
	}
	
	public void pushKey( Object[] keys, Object[] aggrValues ){
		assert( keys != null && keys.length == numberOfKeys );
		
		HashMap currentKey = candidateKeys;
		for( int i = 0; i < keys.length; i++ ){
			HashMap candidate = (HashMap) currentKey.get( keys[i] );
			if( candidate == null ){
				candidate = new HashMap( );
				currentKey.put( keys[i], candidate );
			}
			currentKey = candidate;
		}
		// Without aggregate values the leaf still gets an entry, and a later match on this tuple
		// returns true with null aggrValues.
		if ( aggrValues != null && aggrValues.length > 0)
			currentKey.put( AGGR_VALUES, aggrValues );
		else
		    currentKey.put( keys[keys.length-1], null );
	}
	

	public boolean match( Object[] keys ){
		assert( keys != null && keys.length == numberOfKeys );
		
		HashMap currentKey = candidateKeys;
		for( int i = 0; i < keys.length; i++ ){
			if( !currentKey.containsKey( keys[i] )){
				// Cleared on a miss so a stale result from an earlier match is not read.
				aggrValues = null;
				return false;
			}
			currentKey = (HashMap) currentKey.get( keys[i] );
		}
		this.aggrValues =(Object[]) currentKey.get( AGGR_VALUES );
		return true;
	}
	
	public Object[] getAggrValues()
	{
		return this.aggrValues;
	}	
}
