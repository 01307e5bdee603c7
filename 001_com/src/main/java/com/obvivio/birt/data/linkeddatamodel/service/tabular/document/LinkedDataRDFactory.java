/*
 * Builds the saver that writes a linked-data result set into a report document. It wraps the
 * result id, subquery name and index in a QueryResultInfo and passes that through
 * RDUtil.getRealQueryResultInfo before handing it to the saver, so the saver opens its streams
 * under the resolved info.
 */
package com.obvivio.birt.data.linkeddatamodel.service.tabular.document;

import com.obvivio.birt.data.linkeddatamodel.service.tabular.ILinkedDataResult;

import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IQueryDefinition;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.document.QueryResultInfo;
import org.eclipse.birt.data.engine.impl.document.RDUtil;

public class LinkedDataRDFactory {

	public static LinkedDataRDSave createRDSave( DataEngineContext context,
			IQueryDefinition queryDefn, ILinkedDataResult resultSet, String queryResultId, String subQueryName, int index ) throws DataException
	{
		QueryResultInfo queryResultInfo = new QueryResultInfo( queryResultId,
				subQueryName,
				index );
		queryResultInfo = RDUtil.getRealQueryResultInfo( queryResultInfo );
		return new LinkedDataRDSave( context,
				queryDefn,
				resultSet,
				queryResultInfo );
	}
}
