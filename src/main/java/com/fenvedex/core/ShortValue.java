package com.fenvedex.core;

/**
 * A short value: tag 16 for zero, 17 with a byte, 18 with a short.
 */
public final class ShortValue extends IntegralValue {

	public static final ShortValue ZERO = new ShortValue((short) 0);

	public ShortValue(final short value) {
		super(value);
	}

	/** Narrows the int to a short, as a Java cast does. */
	public static ShortValue of(final int value) {
		final short s = (short) value;
		// Every zero is the shared ZERO instance. Any int narrows first, so 65536 also gives ZERO.
		return (s == 0) ? ZERO : new ShortValue(s);
	}

	@Override
	public int getTypeCode() {
		return -9;
	}

	@Override
	public Object toObject() {
		return (short) value;
	}

	@Override
	public void writeTo(final ByteWriter out) {
		if (value == 0) {
			out.writeByte(16);
		} else if (value == (byte) value) {
			out.writeByte(17);
			out.writeByte((int) value);
		} else {
			out.writeByte(18);
			out.writeShort((int) value);
		}
	}
}
