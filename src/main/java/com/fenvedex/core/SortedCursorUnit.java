package com.fenvedex.core;

/**
 * One unit of a sorted temporary list: a key and the ordinal of the second list it came from
 * (PagedValueList drops keys found with different ordinals). Ordered by the key. Written as
 * tag 126, the ordinal (var int) and the key.
 */
public final class SortedCursorUnit extends Value {

	final Value key;
	final int secondOrdinal;

	public SortedCursorUnit(final Value key, final int secondOrdinal) {
		this.key = key;
		this.secondOrdinal = secondOrdinal;
	}

	public static SortedCursorUnit read(final ByteReader in) {
		// The ordinal precedes the key on the stream, so it is read first.
		final int ordinal = in.readVarInt();
		return new SortedCursorUnit(ValueUtil.readValue(in), ordinal);
	}

	public int getSecondOrdinal() {
		return secondOrdinal;
	}

	@Override
	public int getTypeCode() {
		return -63;
	}

	@Override
	public void writeTo(final ByteWriter out) {
		out.writeByte(126);
		out.writeVarInt(secondOrdinal);
		key.writeTo(out);
	}

	@Override
	public int compareTo(final Object other) {
		// Only the key counts: two units with equal keys and different ordinals compare as 0.
		return key.compareTo((other instanceof SortedCursorUnit) ? ((SortedCursorUnit) other).key : other);
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}
}
