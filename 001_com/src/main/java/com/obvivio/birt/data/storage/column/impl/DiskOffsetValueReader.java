/*
 * Reads a column of long offsets from the field's offset stream, under the optional postfix when
 * one is given. The stream holds an 8-byte header followed by one 4-byte int per row, and a
 * positive header is the position of a trailing int list naming the rows where offsets crossed
 * another Integer.MAX_VALUE step. get reads a row's int and adds back one Integer.MAX_VALUE for
 * each listed row at or before it.
 */
package com.obvivio.birt.data.storage.column.impl;

import com.obvivio.birt.data.storage.column.IValueReader;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.eclipse.birt.core.archive.RAInputStream;
import org.eclipse.birt.core.util.IOUtil;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;

public class DiskOffsetValueReader implements IValueReader {
	private static long INTEGER_MAX = Integer.MAX_VALUE;
	protected StreamManager streamMgr;
	protected String name;
	protected RAInputStream offsetStream;
	private DataInputStream disOffset;
	protected int offsetThreshHold[];
	protected int count;
	protected long offsetThreshHoldOffset;
	protected String postFixName;

	public DiskOffsetValueReader(StreamManager manager, String fieldName,
			String postFix) throws DataException {
		this.streamMgr = manager;
		this.name = fieldName;
		this.postFixName = postFix;
		try {
			if (!streamMgr.hasInStream(DataEngineContext.DATASET_DATA_STREAM, StreamManager.ROOT_STREAM, StreamManager.BASE_SCOPE, name
							+ (postFix == null ? "" : ("/" + postFix))
							+ "/offset")) {
				throw new DataException("Cannot find offset stream");
			}
			this.offsetStream = streamMgr.getInStream(
					DataEngineContext.DATASET_DATA_STREAM, StreamManager.ROOT_STREAM, StreamManager.BASE_SCOPE, name
							+ (postFix == null ? "" : ("/" + postFix))
							+ "/offset");

			disOffset = new DataInputStream(offsetStream);
			this.offsetThreshHoldOffset = disOffset.readLong();
			if (this.offsetThreshHoldOffset > 0) {
				offsetStream.seek(this.offsetThreshHoldOffset);
				List<Integer> list = IOUtil.readIntList(disOffset);
				this.offsetThreshHold = new int[list.size()];
				for (int i = 0; i < list.size(); i++) {
					this.offsetThreshHold[i] = list.get(i).intValue();
				}
				// Row entries sit between the header and the threshold list, so a header of 408
				// gives (408 - 8) / 4 = 100 rows; without a list the rows run to the end of the
				// stream.
				this.count = ((int) (this.offsetThreshHoldOffset - 8)) / 4;
			} else {
				count = ((int) (offsetStream.length() - 8)) / 4;
			}

		} catch (IOException ex) {
			throw new DataException(ex.getLocalizedMessage(), ex);
		}
	}

	public Object get(int index) throws DataException {
		try {
			// Entry for a row starts at 8 + 4 * index, which is (index + 2) * 4 bytes.
			this.offsetStream.seek((index + 2) * 4L);
			long offset = IOUtil.readInt(disOffset);
			if (this.offsetThreshHold != null) {
				// With thresholds [100, 250], row 100 is found at 0 and gets one step added, row
				// 180 returns -2 (insertion point 1) and also gets one, row 300 returns -3 and
				// gets two, and row 50 returns -1 and gets none.
				int multiply = Arrays.binarySearch(this.offsetThreshHold,
						index);
				if (multiply >= 0)
					offset += INTEGER_MAX * (multiply + 1);
				else
					offset += ((multiply * -1) - 1) * INTEGER_MAX;
			}
			return Long.valueOf(offset);
		} catch (IOException e) {
			throw new DataException(e.getLocalizedMessage(), e);
		}
	}

	public void seekToEnd() throws DataException {
	}

	/**
	 * Errors while closing are printed, not thrown.
	 */
	public void close() throws DataException {
		try {
			if (disOffset != null) {
				disOffset.close();
				disOffset = null;
			}
			if (offsetStream != null) {
				offsetStream.close();
				offsetStream = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public int getCount() {
		return this.count;
	}
}
