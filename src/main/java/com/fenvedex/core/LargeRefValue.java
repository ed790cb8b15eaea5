package com.fenvedex.core;

/**
 * A reference to a large value, which the large values tree (-5) keeps under its logical id. It
 * is written as the id (tag 108, as LongRefValue), and holds the value once it is loaded.
 */
public final class LargeRefValue extends Value {

	final long logicalId;
	/** The large value, or null while not loaded. */
	Value value;

	public LargeRefValue(final long logicalId) {
		this.logicalId = logicalId;
	}

	public long getLogicalId() {
		return logicalId;
	}

	public void setValue(final Value value) {
		this.value = value;
	}

	@Override
	public int getTypeCode() {
		return -44;
	}

	@Override
	public void writeTo(final ByteWriter out) {
		out.writeByte(108);
		out.writeLong(logicalId);
	}

	@Override
	public int compareTo(final Object other) {
		if (other instanceof LargeRefValue) return Long.compare(logicalId, ((LargeRefValue) other).logicalId);
		if (other instanceof LongRefValue) return Long.compare(logicalId, ((LongRefValue) other).id);
		final Value val = (Value) other;
		if (val.getTypeCode() > -44) return 1;
		return -val.compareTo(this);
	}

	@Override
	public int hashCode() {
		return LongHashing.hashCode(logicalId);
	}

	@Override
	public String toString() {
		return "#" + logicalId;
	}
}
