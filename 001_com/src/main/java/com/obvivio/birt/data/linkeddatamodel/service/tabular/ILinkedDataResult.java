/*
 * Declares the row cursor that binding evaluation reads from: values by column name, row position,
 * group boundaries, reset and close, and nested sub-query results.
 */
package com.obvivio.birt.data.linkeddatamodel.service.tabular;

import org.eclipse.birt.data.engine.core.DataException;

public interface ILinkedDataResult {

	
	Object getColumnValue( String name) throws DataException;
	
	int getRowIndex();
	
	void reset( ) throws DataException;
	
	int getEndingGroupLevel( ) throws DataException;
	
	int getStartingGroupLevel( ) throws DataException;
	
	void close() throws DataException;
	
	boolean next() throws DataException;
	
	boolean hasColumn( String name );
	
	int getColumnCount();
	
	boolean isEmpty();
	
    /**
     * A sub-query result is itself an ILinkedDataResult, found by sub-query name.
     */
    ILinkedDataResult getSubQueryResult( String subQueryName )
            throws DataException;

}
