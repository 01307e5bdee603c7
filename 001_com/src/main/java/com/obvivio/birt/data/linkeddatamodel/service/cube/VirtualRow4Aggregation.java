/*
 * Aggregation row that also collects the fact table row ids it covers, in a compressed ConciseSet
 * where an id added twice is stored once.
 */
package com.obvivio.birt.data.linkeddatamodel.service.cube;

import it.uniroma3.mat.extendedset.intset.ConciseSet;
import it.uniroma3.mat.extendedset.intset.IntSet;

import org.eclipse.birt.data.engine.olap.data.impl.aggregation.Row4Aggregation;

public class VirtualRow4Aggregation extends Row4Aggregation {
	private IntSet rowIds = new ConciseSet( );
	
	public void addFacttablePosition(int index) {
		rowIds.add( index );	
	}
}
