package com.fenvedex.core;

/**
 * A reference held by its long id alone (tag 108 and the long), as read where no resolver turns
 * the id into its value. References of this kind compare by id.
 */
public class LongRefValue extends Value {

	final long id;

	public LongRefValue(final long id) {
		this.id = id;
	}

	@Override
	public int getTypeCode() {
		// This code orders references against other value kinds in compareTo.
		return -44;
	}

	@Override
	public void writeTo(final ByteWriter out) {
		// Written as tag 108 followed by the 8-byte id.
		out.writeByte(108);
		out.writeLong(id);
	}

	@Override
	public int compareTo(final Object other) {
		// Every LongRefValue, including LargeRefValue, compares by id alone.
		if (other instanceof LongRefValue) return Long.compare(id, ((LongRefValue) other).id);
		final Value val = (Value) other;
		// A value kind with a higher type code sorts before references. For others the other
		// value's order is used, negated.
		if (val.getTypeCode() > -44) return 1;
		return -val.compareTo(this);
	}

	@Override
	public int hashCode() {
		return LongHashing.hashCode(id);
	}

	@Override
	public String toString() {
		return "#" + id;
	}
}
