package com.fenvedex.core;

/**
 * The stored data of one entry found by the store (the record of an entity), as bytes of a
 * snapshot: the snapshot resolves the large values that the data refers to.
 */
public final class RowData {

	byte[] data;
	int start;
	int end;
	ByteReader.ValueResolver snapshot;

	public RowData() {
	}

	public RowData(byte[] data, ByteReader.ValueResolver snapshot) {
		set(data, 0, data.length, snapshot);
	}

	/**
	 * Sets the data to the bytes from start (inclusive) to end (exclusive).
	 */
	public void set(byte[] data, int start, int end, ByteReader.ValueResolver snapshot) {
		// The array is kept by reference, not copied.
		this.data = data;
		this.start = start;
		this.end = end;
		this.snapshot = snapshot;
	}

	/**
	 * Sets the data to what the reader holds from its position to its limit.
	 */
	public void set(ByteReader reader) {
		set(reader.getBuffer(), reader.getPosition(), reader.getLimit(), reader.getValueResolver());
	}

	public boolean isEmpty() {
		// A null array and an empty range both count as empty.
		return data == null || start >= end;
	}

	/**
	 * Sets the reader to the data.
	 */
	public ByteReader load(ByteReader reader) {
		reader.setBytes(data, start, end);
		// A null snapshot leaves whatever snapshot the reader had before.
		if (snapshot != null) {
			reader.setSnapshot(snapshot);
		}
		return reader;
	}

	/**
	 * Drops the data held.
	 */
	public void clear() {
		data = null;
		snapshot = null;
		// Drops the array and snapshot references, so this object no longer keeps them alive.
		start = end = 0;
	}
}
