/*
 * Holds an in-memory dimension as a list of VirtualDimensionRow objects, each carrying its member
 * array and the set of fact table row ids that share it. addDimensionRow appends a row and
 * records, for each of its fact row ids, the row's list position in a growable int index.
 * getMemberByRowId reads that index back to go from a fact row to its members. find scans every
 * row, compares key codes at chosen levels with those of the wanted values, and returns the union
 * of the matching rows' fact row ids. Disk array access throws UnsupportedOperationException.
 */
package com.obvivio.birt.data.linkeddatamodel.service.cube;

import it.uniroma3.mat.extendedset.intset.ConciseSet;
import it.uniroma3.mat.extendedset.intset.IntSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.StopSign;
import org.eclipse.birt.data.engine.olap.data.api.cube.IDimension;
import org.eclipse.birt.data.engine.olap.data.api.cube.IHierarchy;
import org.eclipse.birt.data.engine.olap.data.impl.dimension.Member;
import org.eclipse.birt.data.engine.olap.data.util.IDiskArray;

public class VirtualDimension implements IDimension
{
	private String name;
	private boolean isTime;
	private IHierarchy hierarchy;
	private ArrayList<VirtualDimensionRow> dimRows;
	//virtual dimension position与fact table row IDs的对应关系
	private int[] dimPositionIndex;
	
	public VirtualDimension(String name,IHierarchy hierarchy, boolean isTime) 
	{
		this.name = name;
		this.hierarchy = hierarchy;
		this.isTime = isTime;
		
		this.dimRows = new ArrayList<VirtualDimensionRow>();
		// Starts with 10 slots, all -1, which marks a fact row id not yet mapped; addDimPosIndex
		// grows the array on demand.
		this.dimPositionIndex = new int[10];
		Arrays.fill(dimPositionIndex, -1);
	}
	
	public String getName() 
	{
		return this.name;
	}

	public boolean isTime() 
	{
		return this.isTime;
	}

	public IHierarchy getHierarchy() 
	{
		return this.hierarchy;
	}

	public int length() 
	{
		return dimRows.size();
	}

	public IDiskArray findAll() throws IOException 
	{
		throw new UnsupportedOperationException( );
	}

	public void close() throws IOException 
	{
		dimRows.clear();
	}

	public IDiskArray getAllRows(StopSign stopSign) throws IOException 
	{
		throw new UnsupportedOperationException( );
	}

	public void addDimensionRow(VirtualDimensionRow dimRow)
	{
		IntSet.IntIterator itr = dimRow.getFacttableRowIds().iterator();
		while(itr.hasNext())
		{
			int rowId = itr.next();
			// dimRows.size() is read before the add below, so it is the position the new row will
			// get; an id already mapped to an earlier row is overwritten by this one.
			addDimPosIndex(rowId, dimRows.size());
		}
		
		dimRows.add(dimRow);
	}
	
	public VirtualDimensionRow getDimensionRow(int position)
	{
		try{
			// An out-of-range position prints the stack trace and yields null instead of throwing.
			return dimRows.get(position);
		}catch(IndexOutOfBoundsException ex)
		{
			ex.printStackTrace();
			return null;
		}
		
	}
	
	public Member[] getMemberByRowId(int ftRowId)
	{
		// Two lookups: fact row id to row position through dimPositionIndex, then position to row.
		return getDimensionRow(this.dimPositionIndex[ftRowId]).getMembers();
	}
	
	private void addDimPosIndex(int rowId, int dimPos)
	{
		if(rowId > dimPositionIndex.length - 1)
			ensureDimPosIndexCapacity(rowId);
		dimPositionIndex[rowId] = dimPos;
	}
	
	private void ensureDimPosIndexCapacity(int minCapacity) 
	{
		if ((minCapacity > dimPositionIndex.length - 1))
		{
			int oldData[] = dimPositionIndex;
			// Doubles the array, or more if minCapacity lies further, and the new slots keep -1
			// because the fill runs before the copy.
			dimPositionIndex = new int[Math.max( oldData.length * 2, minCapacity + 1 )];
			Arrays.fill(dimPositionIndex, -1);
			System.arraycopy(oldData, 0, dimPositionIndex, 0,
				oldData.length);
		}
	}
	
	public IntSet find(int[] levelIndexs, Object[][] keyValues)
			throws DataException 
	{
		int[][] keyCodes = null;
		IntSet results = new ConciseSet();
		for (int i = 0; i < dimRows.size(); i++) 
		{
			// Key codes are built lazily from the first row's members, so an empty dimension
			// returns an empty set without ever reaching dimRows.get(0).
			if (keyCodes == null)
				keyCodes = getKeyCodes(levelIndexs, keyValues);
			boolean selected = true;
			VirtualDimensionRow dimensionRow = dimRows.get(i);
			for (int j = 0; j < levelIndexs.length; j++) 
			{
				// A row matches only if, for every requested level, its member's key codes equal
				// the wanted codes element by element; members must be VirtualMember instances or
				// the cast throws.
				int[] keys = ((VirtualMember) (dimensionRow.getMembers()[levelIndexs[j]]))
						.getKeysCode();
				if (!isEqual(keys, keyCodes[j])) 
				{
					selected = false;
					break;
				}
			}
			if (selected)
				results.addAll( dimensionRow.getFacttableRowIds() );
		}
		return results;
	}

	private int[][] getKeyCodes(int[] levelIndexs, Object[][] keyValues)
			throws DataException 
	{
		int[][] keys = new int[levelIndexs.length][];
		VirtualDimensionRow dimRow = dimRows.get(0);
		for (int i = 0; i < levelIndexs.length; i++) 
		{
			// The first row's member at each level turns keyValues[i] into key codes; levelIndexs
			// and keyValues are paired by index.
			keys[i] = ( (VirtualMember) (dimRow.getMembers()[levelIndexs[i]]) )
					.getKeysCode(keyValues[i]);
		}
		return keys;
	}

	private boolean isEqual(int[] keys1, int[] keys2) 
	{
		if (keys1.length != keys2.length)
			return false;
		for (int i = 0; i < keys1.length; i++) 
		{
			if (keys1[i] != keys2[i])
				return false;
		}
	
		return true;
	}
}
