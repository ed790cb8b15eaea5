package com.fenvedex.core;

/**
 * An int value: tag 24 for zero, else 25..28 with a byte, short, unsigned 24-bit or int body,
 * whichever is the smallest.
 */
public final class IntegerValue extends IntegralValue {

	public static final IntegerValue ZERO = new IntegerValue(0);

	public IntegerValue(final int value) {
		super(value);
	}

	public static IntegerValue of(final int value) {
		// Zero always shares ZERO.
		return (value == 0) ? ZERO : new IntegerValue(value);
	}

	@Override
	public int getTypeCode() {
		return -11;
	}

	@Override
	public Object toObject() {
		return (int) value;
	}

	@Override
	public void writeTo(final ByteWriter out) {
		writeBody((int) value, out);
	}

	/** Writes an int as a tagged value (also the id of a reference with a wide owner). */
	public static void writeBody(final int value, final ByteWriter out) {
		if (value == 0) {
			out.writeByte(24);
		} else if (value == (byte) value) {
			out.writeByte(25);
			out.writeByte(value);
		} else if (value == (short) value) {
			out.writeByte(26);
			out.writeShort(value);
		} else if ((value & 0xFF000000) == 0) {
			out.writeByte(27);
			out.writeUInt24(value);
		} else {
			out.writeByte(28);
			out.writeInt(value);
		}
	}
}
