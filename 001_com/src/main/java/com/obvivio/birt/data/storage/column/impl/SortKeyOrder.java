/*
 * Pairs a column index with its distinct value count and orders by that count, so sorting puts
 * columns with fewer distinct values first.
 */
package com.obvivio.birt.data.storage.column.impl;

public class SortKeyOrder implements Comparable<SortKeyOrder> {
	private int columnIndex;
	private int distinctCount;

	public SortKeyOrder(int index, int count) {
		this.columnIndex = index;
		this.distinctCount = count;
	}

	public int compareTo(SortKeyOrder o) {
		return this.distinctCount - o.distinctCount;
	}

	public int getIndex() {
		return this.columnIndex;
	}

	public int getCount() {
		return this.distinctCount;
	}

}
