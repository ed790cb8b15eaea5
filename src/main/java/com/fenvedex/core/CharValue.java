package com.fenvedex.core;

/**
 * A char value, ordered by its code: tag 7 for '\0', 8 and a byte below 128 (the reader takes a
 * signed byte), else 9 and an unsigned short.
 */
public final class CharValue extends IntegralValue {

	public static final CharValue ZERO = new CharValue(0);

	/** Narrows the int to a char, as a Java cast does. */
	public CharValue(final int value) {
		// For example new CharValue(-1) holds 0xFFFF.
		super((char) value);
	}

	public static CharValue of(final int value) {
		return ((char) value == 0) ? ZERO : new CharValue(value);
	}

	@Override
	public int getTypeCode() {
		return -6;
	}

	@Override
	public Object toObject() {
		return (char) value;
	}

	@Override
	public void writeTo(final ByteWriter out) {
		if (value == 0) {
			out.writeByte(7);
		} else if (value < 128) {
			out.writeByte(8);
			out.writeByte((int) value);
		} else {
			out.writeByte(9);
			out.writeShort((int) value);
		}
	}
}
