package com.fenvedex.core;

/**
 * A byte value: tag 5 for zero, else 6 and the byte.
 */
public final class ByteValue extends IntegralValue {

	public static final ByteValue ZERO = new ByteValue((byte) 0);

	public ByteValue(final byte value) {
		super(value);
	}

	/** Narrows the int to a byte, as a Java cast does. */
	public static ByteValue of(final int value) {
		final byte b = (byte) value;
		// Zero always yields the shared ZERO, e.g. of(256) narrows to 0 and returns ZERO rather
		// than a new value.
		return (b == 0) ? ZERO : new ByteValue(b);
	}

	@Override
	public int getTypeCode() {
		return -5;
	}

	@Override
	public Object toObject() {
		return (byte) value;
	}

	@Override
	public void writeTo(final ByteWriter out) {
		// Zero takes one byte and any other value two.
		if (value == 0) {
			out.writeByte(5);
		} else {
			out.writeByte(6);
			out.writeByte((int) value);
		}
	}
}
