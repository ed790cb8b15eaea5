package com.fenvedex.core;

/**
 * The changes of one write, as one {@link ValueList} per type (B-tree), the type id on each list.
 */
public final class ChangeSet {

	final ValueList[] lists;

	public ChangeSet(final ValueList[] lists) {
		this.lists = lists;
	}

	public ValueList[] getLists() {
		return lists;
	}

	/** Closes the lists (and so frees their temporary files). */
	public void close() {
		for (final ValueList list : lists) {
			list.close();
		}
	}

	/** Writes the number of lists and the lists. */
	public void writeTo(final ByteWriter out) {
		// A var int count, matching read's readVarInt; each list then writes itself.
		out.writeVarInt(lists.length);
		for (final ValueList list : lists) {
			list.writeTo(out);
		}
	}

	/**
	 * Reads a change set written by {@link #writeTo(ByteWriter)}; long lists go to temporary files
	 * of the configuration.
	 */
	public static ChangeSet read(final ByteReader in, final Config cfg) {
		// The array is sized by the count in the stream, and each list is read in order.
		final ValueList[] lists = new ValueList[in.readVarInt()];
		for (int i = 0; i < lists.length; i++) {
			lists[i] = ValueList.read(in, cfg);
		}
		return new ChangeSet(lists);
	}
}
