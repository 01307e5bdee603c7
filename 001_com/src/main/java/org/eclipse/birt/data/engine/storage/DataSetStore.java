package org.eclipse.birt.data.engine.storage;

import com.obvivio.birt.data.api.IDataContext;
import com.obvivio.birt.data.api.IDataEngineContext;
import com.obvivio.birt.data.storage.column.impl.DataSetReader;
import com.obvivio.birt.data.storage.column.impl.DataSetUpdater;
import com.obvivio.birt.data.storage.column.impl.DataSetWriter;

import java.util.List;
import java.util.Map;

import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.DataEngineSession;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;
import org.eclipse.birt.data.engine.impl.index.IAuxiliaryIndexCreator;
import org.eclipse.birt.data.engine.odi.IResultClass;

/**
 * The data engine's hook for data set storage: data marts are stored in the column store.
 */
public class DataSetStore
{

	/**
	 * The column store reader when the app context holds a data context, else null (the engine
	 * then reads the data set its own way).
	 */
	public static IDataSetReader createReader( StreamManager manager,
			IResultClass resultClass, boolean includeInnerID, Map<?, ?> appContext )
			throws DataException
	{
		// Only the key's presence is checked here, not its value's type, unlike
		// QueryContextVisitorUtil.
		if ( appContext == null || !appContext.containsKey( IDataContext.APP_KEY ) )
			return null;
		return new DataSetReader( manager, resultClass, includeInnerID );
	}

	public static IDataSetWriter createWriter( StreamManager manager,
			IResultClass resultClass, Map<?, ?> appContext,
			DataEngineSession session, List<IAuxiliaryIndexCreator> auxIndexs )
			throws DataException
	{
		// Writers and updaters are always the column store ones, whatever the app context holds.
		return new DataSetWriter( manager, resultClass, appContext, session, auxIndexs );
	}

	public static IDataSetUpdater createUpdater( StreamManager manager,
			IResultClass resultClass, Map<?, ?> appContext,
			DataEngineSession session, List<IAuxiliaryIndexCreator> auxIndexs )
			throws DataException
	{
		return new DataSetUpdater( manager, resultClass, appContext, session, auxIndexs );
	}

	/**
	 * True for the data mart generation and incremental update engine options.
	 */
	public static boolean isDataMartStore( Map<?, ?> appContext,
			DataEngineSession session ) throws DataException
	{
		// Decided by the engine option alone, and appContext is not read.
		int option = session.getEngineContext( ).getDataEngineOption( );
		return option == IDataEngineContext.GENERATION_OPTION_DATAMAT
				|| option == IDataEngineContext.INCREMENTAL_UPDATE_OPTION_DATAMAT;
	}
}
