package com.fenvedex.core;

/**
 * A key wrapped for sorting (tag 121): the value and a 24-bit sequence number that orders equal
 * values by the order they were added. A flag after them tells the reader to drop the wrapper.
 */
public final class SortValueUtil extends Value {

	final Value value;
	final int sequence;

	public SortValueUtil(final Value value, final int sequence) {
		this.value = value;
		this.sequence = sequence;
	}

	/** Reads the value and the sequence that follow tag 121 (the caller reads the flag). */
	public static SortValueUtil read(final ByteReader in) {
		// The value comes first and the sequence follows it, as writeTo writes them.
		final Value value = ValueUtil.readValue(in);
		return new SortValueUtil(value, in.readUInt());
	}

	public Value unwrap() {
		return value;
	}

	/** The value a key is compared and stored by: a wrapped key gives its value. */
	public static Value normalize(final Value key) {
		return (key instanceof SortValueUtil) ? ((SortValueUtil) key).value : key;
	}

	@Override
	public int getTypeCode() {
		// Below every other kind, so that any value facing a wrapper lets the wrapper compare.
		return -60;
	}

	@Override
	public void writeTo(final ByteWriter out) {
		out.writeByte(121);
		value.writeTo(out);
		out.writeUInt24(sequence);
		// The flag is always written false here.
		out.writeBoolean(false);
	}

	@Override
	public int compareTo(final Object other) {
		if (other instanceof SortValueUtil) {
			final SortValueUtil that = (SortValueUtil) other;
			final int cmp = value.compareTo(that.value);
			// Sequences fit in 24 bits (0 to 16777215), so this difference cannot overflow an int.
			return (cmp != 0) ? cmp : sequence - that.sequence;
		}
		// A wrapped value sorts after the plain value it wraps.
		return (value.compareTo(other) >= 0) ? 1 : -1;
	}

	@Override
	public int hashCode() {
		// Hashes like the value it wraps, in line with normalize.
		return value.hashCode();
	}

	@Override
	public String toString() {
		return value + "#" + sequence;
	}
}
