/*
 * Stores two lists of data set names under a query result ID, and reads them back: the combined
 * data sets and the data sets with invalid aliases. Both methods address the same combinedDataSets
 * stream inside the query definition stream of the engine context. Each list is written as an int
 * count followed by its strings, combined names first, so the save and load orders must match.
 * Loading yields an empty list when there is nothing to read.
 */
package com.obvivio.birt.data.linkeddatamodel.service.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.birt.core.archive.RAInputStream;
import org.eclipse.birt.core.util.IOUtil;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IDataQueryDefinition;
import org.eclipse.birt.data.engine.api.IQueryDefinition;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.document.QueryResultInfo;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;

/**
 * Utility class for storing and loading combined dataset names
 */
public class LinkedDataSetStorageUtil {
	/**
	 * Stream name shared by save and load; renaming it in one place would make loads find nothing.
	 */
	private static final String COMBINED_DATASET = "combinedDataSets";

	public static void saveCombinedDataSetNames(String queryResultID,
			DataEngineContext context, String[] combinedDataSetNames, String[] invalidAliasDataSets)
			throws DataException, IOException {
		// Only the result ID is set, and it selects the result whose streams are used.
		StreamManager streamManager = new StreamManager(context,
				new QueryResultInfo(null, null, queryResultID, null, 0));
		OutputStream combinedInfoStream = streamManager.getOutStream(
				DataEngineContext.QUERY_DEFN_STREAM, StreamManager.ROOT_STREAM,
				StreamManager.SELF_SCOPE, COMBINED_DATASET);
		DataOutputStream dos = new DataOutputStream(combinedInfoStream);
		// Layout: count, names, then count, invalid alias names.
		IOUtil.writeInt(dos, combinedDataSetNames.length);
		for (int i = 0; i < combinedDataSetNames.length; i++) {
			IOUtil.writeString(dos, combinedDataSetNames[i]);
		}
		
		IOUtil.writeInt(dos, invalidAliasDataSets.length);
		for (int i = 0; i < invalidAliasDataSets.length; i++) {
			IOUtil.writeString(dos, invalidAliasDataSets[i]);
		}		
		// Closing the DataOutputStream also closes the underlying output stream.
		dos.close();
	}

	public static List<String> loadCombinedDataSetNames(String dataModelName,
			IDataQueryDefinition query, DataEngineContext context, Set<String> invalidAliasDataSets)
			throws DataException, IOException {
		String resultSetID = null;
		// Only these two query kinds supply a result ID; any other kind returns an empty list.
		if (query instanceof IQueryDefinition) {
			resultSetID = ((IQueryDefinition) query).getQueryResultsID();
		} else if (query instanceof ICubeQueryDefinition) {
			resultSetID = ((ICubeQueryDefinition) query).getQueryResultsID();
		}

		if (resultSetID == null) {
			return new ArrayList<String>();
		}

		StreamManager streamManager = new StreamManager(context,
				new QueryResultInfo(null, null, resultSetID, null, 0));
		// Results saved without this stream load as an empty list rather than failing.
		if (!streamManager.hasInStream(DataEngineContext.QUERY_DEFN_STREAM,
				StreamManager.ROOT_STREAM, StreamManager.SELF_SCOPE,
				COMBINED_DATASET)) {
			return new ArrayList<String>();
		}
		
		RAInputStream instream = streamManager.getInStream(
				DataEngineContext.QUERY_DEFN_STREAM, StreamManager.ROOT_STREAM,
				StreamManager.SELF_SCOPE, COMBINED_DATASET);
		DataInputStream dis = new DataInputStream(instream);
		int count = IOUtil.readInt(dis);
		List<String> combinedDataSetNames = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			combinedDataSetNames.add(IOUtil.readString(dis));
		}
		count = IOUtil.readInt(dis);
		for (int i = 0; i < count; i++) {
			// Invalid alias names go into the caller's set, keeping its existing entries and
			// merging duplicates.
			invalidAliasDataSets.add(IOUtil.readString(dis));
		}
		dis.close();
		return combinedDataSetNames;
	}

}
