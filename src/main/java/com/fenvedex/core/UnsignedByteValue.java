package com.fenvedex.core;

/**
 * An unsigned byte (0..255): tag 3 for zero, else 4 and the byte.
 */
public final class UnsignedByteValue extends IntegralValue {

	/**
	 * Shared instance returned by of for every input whose low eight bits are zero.
	 */
	public static final UnsignedByteValue ZERO = new UnsignedByteValue(0);

	public UnsignedByteValue(final int value) {
		super(value);
	}

	/** Keeps the low eight bits. */
	public static UnsignedByteValue of(final int value) {
		// Masking wraps any int into range: of(-1) gives 255, and of(256) gives ZERO.
		final int v = value & 0xFF;
		return (v == 0) ? ZERO : new UnsignedByteValue(v);
	}

	@Override
	public int getTypeCode() {
		return -4;
	}

	@Override
	public Object toObject() {
		// A short holds 128..255 as positive numbers, where a Java byte would turn them negative.
		return (short) value;
	}

	@Override
	public void writeTo(final ByteWriter out) {
		if (value == 0) {
			out.writeByte(3);
		} else {
			out.writeByte(4);
			out.writeByte((int) value);
		}
	}
}
