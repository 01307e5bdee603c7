/*
 * Decides for each row whether it is kept, by checking that the row's ACL ids share at least one
 * entry with the given id list. Once the last row is reached, the row ACL source is closed.
 */
package com.obvivio.birt.data.impl.datamart;

import java.util.Collections;
import java.util.List;

import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.odi.IResultObject;
import org.eclipse.birt.data.engine.odi.IResultObjectEvent;

class ACLFilter implements IResultObjectEvent {

	private IRowACL rowACLs;
	private List<Integer> acls;
	private boolean finished;
	private List<Integer> originalIndex = null;
	
	public ACLFilter( IRowACL rowACLs, List<Integer> acls )
	{
		this.rowACLs = rowACLs;
		this.acls = acls;
	}
	
	public void setOriginalIndex( List<Integer> originalIndex )
	{
		this.originalIndex = originalIndex;
	}
	
	public List<Integer> getAcls()
	{
		return acls;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.birt.data.engine.odi.IResultObjectEvent#process(org.eclipse
	 * .birt.data.engine.odi.IResultObject, int)
	 */
	public boolean process( IResultObject resultObject, int rowIndex )
			throws DataException
	{
		// After the last row has been handled and the source closed, every later row is accepted
		// without a check.
		if ( finished )
		{
			return true;
		}
		if ( originalIndex == null )
		{
			if ( rowIndex == rowACLs.size( ) - 1 )
			{
				finished = true;
			}
		} else
		{
			if ( rowIndex == originalIndex.size( ) - 1 )
			{
				finished = true;
			}
			// Maps the row's position to its position in rowACLs. The end test above uses the
			// position before this mapping.
			rowIndex = originalIndex.get( rowIndex );
		}
		List<Integer> result = rowACLs.get( rowIndex );
		if ( finished )
		{
			rowACLs.close( );
		}
		// A row is kept when any id is in both lists: acls [3, 5] and row ACLs [5, 9] keep it.
		return !Collections.disjoint( acls, result );
	}

}
