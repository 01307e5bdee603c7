/*
 * Writes the offset stream that DiskOffsetValueReader reads: a placeholder 8-byte header, one int
 * per row, and on close the list of threshold rows with the header rewritten to point at it.
 * Offsets that climb past Integer.MAX_VALUE are written relative to a base that grows by
 * Integer.MAX_VALUE each time, and the row where each new base starts is recorded. The second
 * constructor continues an existing stream from a reader's state so that later puts append rows.
 */
package com.obvivio.birt.data.storage.column.impl;

import com.obvivio.birt.data.storage.column.IValueWriter;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.core.archive.RAOutputStream;
import org.eclipse.birt.core.util.IOUtil;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;

public class DiskOffsetValueWriter implements IValueWriter {
	private String name;
	private StreamManager streamMgr;
	private int count;
	private RAOutputStream offsetStream;
	private DataOutputStream offsetOutput;
	private List<Integer> offsetThreshHold;
	private long currentOffsetThreshHold;

	public DiskOffsetValueWriter(StreamManager stream, String fieldName,
			String postFix) throws DataException {
		this.name = fieldName;
		this.streamMgr = stream;
		// Starts at -1 because put increments before writing, making the first value row 0.
		this.count = -1;

		offsetStream = (RAOutputStream) streamMgr.getOutStream(
				DataEngineContext.DATASET_DATA_STREAM, StreamManager.ROOT_STREAM, StreamManager.BASE_SCOPE, name
						+ (postFix == null ? "" : ("/" + postFix)) + "/offset");
		offsetOutput = new DataOutputStream(offsetStream);
		offsetThreshHold = new ArrayList<Integer>();
		try {
			offsetOutput.writeLong(0);
		} catch (IOException e) {
			throw new DataException(e.getLocalizedMessage(), e);
		}

	}

	public DiskOffsetValueWriter(DiskOffsetValueReader offsetReader)
			throws DataException {
		this(offsetReader.streamMgr, offsetReader.name,
				offsetReader.postFixName);
		for (int i = 0; offsetReader.offsetThreshHold != null
				&& i < offsetReader.offsetThreshHold.length; i++) {
			offsetThreshHold.add(Integer
					.valueOf(offsetReader.offsetThreshHold[i]));
			// The base is restored as one Integer.MAX_VALUE per threshold already recorded.
			currentOffsetThreshHold += Integer.MAX_VALUE;
		}
		// the last row written so far
		this.count = offsetReader.getCount() - 1;
		try {
			// Writing resumes where the reader's row entries end: at the old threshold list when
			// there was one, which new rows overwrite and close writes again, or else at the end
			// of the stream.
			if (offsetReader.offsetThreshHoldOffset > 0) {
				offsetStream.seek(offsetReader.offsetThreshHoldOffset);
			} else {
				offsetStream.seek(offsetReader.offsetStream.length());
			}
		} catch (IOException ex) {
			throw new DataException(ex.getLocalizedMessage(), ex);
		}
	}

	public void close() throws DataException {
		try {
			if (offsetOutput != null) {
				// The header is patched only when thresholds exist; otherwise it stays 0 and the
				// reader counts rows from the stream length.
				if (offsetThreshHold.size() > 0) {
					long currentOffset = offsetStream.getOffset();
					IOUtil.writeIntList(offsetOutput, offsetThreshHold);
					offsetStream.seek(0);
					IOUtil.writeLong(offsetOutput, currentOffset);
				}
				offsetOutput.flush();
				offsetOutput.close();
				offsetStream.close();
				offsetOutput = null;
				offsetStream = null;
			}
		} catch (IOException e) {
			throw new DataException(e.getLocalizedMessage(), e);
		}
	}

	public Mode getMode() {
		return null;
	}

	public void put(Object obj) throws DataException {
		try {
			count++;
			long offset = ((Long)obj).longValue();
			// offsets past the int range are stored relative to the last threshold
			if ((offset - currentOffsetThreshHold) >= Integer.MAX_VALUE) {
				// With a base of 0, an offset of Integer.MAX_VALUE + 10 on row 42 raises the base
				// to Integer.MAX_VALUE, records row 42 and writes 10, and the reader finds row 42
				// in the list and adds Integer.MAX_VALUE back.
				currentOffsetThreshHold += Integer.MAX_VALUE;
				offsetThreshHold.add(Integer.valueOf(count));
				offset -= currentOffsetThreshHold;
			}
			IOUtil.writeInt(offsetOutput, (int) offset);
		} catch (IOException e) {
			throw new DataException(e.getLocalizedMessage(), e);
		}
	}

	public void setMode(Mode mode) throws DataException {
	}
}
