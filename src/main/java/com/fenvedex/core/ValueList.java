package com.fenvedex.core;

/**
 * A read-only list of values, such as the sorted content of a {@link RefTable} or the changes of
 * one type in a {@link ChangeSet}. This form holds the values in memory; {@link PagedValueList}
 * holds them in a file.
 * <p>
 * The type id names the type (and so the B-tree) that the values belong to.
 */
public class ValueList {

	/** The number of values. */
	long length;
	/** The id of the type (tree) of the values. */
	int typeCode;
	/** The values, in memory (null in a file-backed list). */
	Value[] values;

	/**
	 * A list of length values held by a subclass.
	 */
	ValueList(final long length) {
		this.length = length;
	}

	/**
	 * A list of the first length values of the array.
	 */
	public ValueList(final Value[] values, final int length) {
		this.values = values;
		this.length = length;
	}

	/** Returns the number of values. */
	public long size() {
		return length;
	}

	/** Returns the value at the position. */
	public Value valueAt(final long position) {
		// The cast limits the position to the int range of the array.
		return values[(int) position];
	}

	/** Returns the elements of the value array at the position (a row of several values). */
	public Value[] get(final long position) {
		return ((ValueArray) valueAt(position)).getElements();
	}

	/** Returns the first value, or null if the list is empty. */
	public Value getFirstValue() {
		return (length > 0) ? valueAt(0) : null;
	}

	public int getTypeId() {
		return typeCode;
	}

	public void setTypeId(final int typeId) {
		this.typeCode = typeId;
	}

	/** Returns an estimate of the memory the list takes, in bytes. */
	public int getMemorySize() {
		// 128 bytes for the list, 8 per reference, plus each value's own size: 10 values of 16
		// bytes give 128 + 80 + 160 = 368. The sum is capped at Integer.MAX_VALUE before the cast.
		long size = 128 + 8 * length;
		for (int i = 0; i < length; i++) {
			size += values[i].byteSize();
		}
		return (int) Math.min(size, Integer.MAX_VALUE);
	}

	/** Releases the values (a file-backed list deletes its file). */
	public void close() {
		values = null;
	}

	/**
	 * Removes records with repeating keys from a list of sorted {@link SortedCursorUnit}s. A key
	 * whose records are all equal in their second ordinal is kept once, a key whose records differ
	 * in it is removed entirely.
	 */
	public void compress() {
		// An empty list is left as it is, since values[0] is read next.
		if (length == 0) {
			return;
		}
		// Records with equal keys must sit next to each other. n is the write position and never
		// runs ahead of i, so kept records are moved down in place.
		int n = 0;
		SortedCursorUnit last = (SortedCursorUnit) values[0];
		// swap is set when a record of the current key differs from the key's first record in its
		// second ordinal; the key is then dropped. Keys A(1), A(1), B(1), B(2), C(3) leave A(1)
		// and C(3).
		boolean swap = false;
		for (int i = 1; i < length; i++) {
			final SortedCursorUnit current = (SortedCursorUnit) values[i];
			if (current.compareTo(last) == 0) {
				if (current.getSecondOrdinal() != last.getSecondOrdinal()) {
					swap = true;
				}
				continue;
			}
			if (!swap) {
				values[n++] = last;
			}
			swap = false;
			last = current;
		}
		// The last key group is written after the loop, under the same rule.
		if (!swap) {
			values[n++] = last;
		}
		// Slots past the new length are cleared so dropped records are not held.
		for (int i = n; i < length; i++) {
			values[i] = null;
		}
		length = n;
	}

	/**
	 * Writes the type id, the number of values and the values.
	 */
	public void writeTo(final ByteWriter out) {
		out.writeInt(typeCode);
		out.writePackedLong(length);
		for (long i = 0; i < length; i++) {
			valueAt(i).writeTo(out);
		}
	}

	/**
	 * Reads a list written by {@link #writeTo(ByteWriter)}; a long one goes to a temporary file of
	 * the configuration.
	 */
	public static ValueList read(final ByteReader in, final Config cfg) {
		final int typeCode = in.readInt();
		final long n = in.readPackedLong();
		// The values go through a RefTable, which decides where a long list is kept; it is closed
		// in the finally block also when reading throws.
		final RefTable table = new RefTable(cfg, false, "ValueList_");
		try {
			for (long i = 0; i < n; i++) {
				table.add(ValueUtil.readValue(in));
			}
			final ValueList list = table.toValueList();
			// The type id does not pass through the table, so it is set on the result.
			list.typeCode = typeCode;
			return list;
		} finally {
			table.close();
		}
	}
}
