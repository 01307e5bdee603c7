/*
 * Appends rows to a data set that is already stored column by column. On the first saved row it
 * opens a reader for each field column, moves each to its end, takes the existing row count from
 * the first column, and turns each reader into a writer that continues that column; a
 * DataSetWriter then writes rows through those writers together with the auxiliary index creators.
 * Later rows reuse this state, and close releases the readers and then the data set writer.
 */
package com.obvivio.birt.data.storage.column.impl;

import com.obvivio.birt.data.storage.column.ColumnStoreFactory;
import com.obvivio.birt.data.storage.column.IColumnStoreMetadata;
import com.obvivio.birt.data.storage.column.IValueReader;
import com.obvivio.birt.data.storage.column.IValueWriter;

import java.util.List;
import java.util.Map;

import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.executor.cache.ResultSetCache;
import org.eclipse.birt.data.engine.impl.DataEngineSession;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;
import org.eclipse.birt.data.engine.impl.index.IAuxiliaryIndexCreator;
import org.eclipse.birt.data.engine.odi.IResultClass;
import org.eclipse.birt.data.engine.odi.IResultObject;
import org.eclipse.birt.data.engine.storage.IDataSetUpdater;
import org.eclipse.birt.data.engine.storage.IDataSetWriter;

public class DataSetUpdater implements IDataSetUpdater {

	private StreamManager streamMgr;
	private IResultClass rsmeta;
	private IValueWriter[] writers;
	private IValueReader[] readers;
	private Map<?, ?> appCtx;
	private DataEngineSession dteSession;
	private List<IAuxiliaryIndexCreator> auxiliaryIndexCreators;
	private boolean initialized;
	private IDataSetWriter dataWriter;
	private int rowCount;

	public DataSetUpdater(StreamManager manager, IResultClass resultClass,
			Map<?, ?> appContext, DataEngineSession session,
			List<IAuxiliaryIndexCreator> auxIndexs) {
		this.streamMgr = manager;
		this.rsmeta = resultClass;
		this.appCtx = appContext;
		this.dteSession = session;
		this.auxiliaryIndexCreators = auxIndexs;
	}

	/**
	 * Walks the cache from its start; when the session's stop sign is set it returns at once,
	 * keeping the rows saved so far and leaving the cache where it stopped, while after a full
	 * pass reset and moveTo(0) leave it on its first row.
	 */
	public void save(ResultSetCache results) throws DataException {
		results.reset();
		int rowId = 0;
		while (results.next()) {
			if (this.dteSession.getStopSign().isStopped()) {
				return;
			}
			this.save(results.getCurrentResult(), rowId);
			rowId++;
		}
		results.reset();
		results.moveTo(0);
	}

	public void close() throws DataException {
		// Readers are set to null after closing, so closing again skips them. They are not
		// created when no row was saved.
		for (int i = 0; this.readers != null && i < this.readers.length; i++) {
			if (this.readers[i] != null) {
				this.readers[i].close();
				this.readers[i] = null;
			}
		}

		if (this.dataWriter != null)
			this.dataWriter.close();
	}

	/**
	 * The row number handed to the writer is rowCount, which continues from the stored rows, so
	 * with 10 rows already stored the first appended row is saved as 10; the rowId argument does
	 * not decide it.
	 */
	public void save(IResultObject object, int rowId) throws DataException {
		if (this.initialized == false) {

			IColumnStoreMetadata metadata = ColumnStoreFactory
					.getMetadata(streamMgr);
			this.readers = new IValueReader[rsmeta.getFieldCount()];
			this.writers = new IValueWriter[rsmeta.getFieldCount()];

			for (int i = 1; i <= rsmeta.getFieldCount(); i++) {
				String fieldName = rsmeta.getFieldName(i) != null ? rsmeta
						.getFieldName(i) : rsmeta.getFieldAlias(i);
				this.readers[i - 1] = ColumnStoreFactory.createReader(metadata
						.getStorageType(fieldName), this.streamMgr, fieldName,
						rsmeta.getFieldValueClass(i));
				// Each reader is moved to its end before a writer is created from it, so the
				// writer continues after the existing values.
				this.readers[i - 1].seekToEnd();
			}
			this.rowCount = this.readers[0].getCount();

			for (int i = 0; i < this.readers.length; i++) {
				this.writers[i] = ColumnStoreFactory
						.createWriter(this.readers[i]);
			}
			this.dataWriter = new DataSetWriter(this.writers, this.streamMgr,
					rsmeta, appCtx, dteSession, this.auxiliaryIndexCreators);
			this.initialized = true;
		}

		this.dataWriter.save(object, this.rowCount++);
	}
}
