package com.fenvedex.core;

/**
 * The null value (tag 0), which sorts below every other value.
 */
public final class NullValue extends Value {

	public static final NullValue INSTANCE = new NullValue();

	NullValue() {
	}

	@Override
	public int getTypeCode() {
		return 0;
	}

	@Override
	public boolean isNull() {
		return true;
	}

	@Override
	public Object toObject() {
		return null;
	}

	@Override
	public void writeTo(final ByteWriter out) {
		// The tag byte is the whole encoding; no payload follows.
		out.writeByte(0);
	}

	@Override
	public int compareTo(final Object other) {
		if (other instanceof NullValue) return 0;
		// Every other kind places itself above null; asking it keeps wrappers (pairs, arrays)
		// consistent.
		return -((Value) other).compareTo(this);
	}

	@Override
	public int hashCode() {
		return 0;
	}
}
