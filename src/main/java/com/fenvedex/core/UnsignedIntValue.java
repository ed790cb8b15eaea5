package com.fenvedex.core;

/**
 * An unsigned int (0..2^32-1): tag 19 for zero, else 20..23 with a one, two, three or four byte
 * body, whichever is the smallest.
 */
public final class UnsignedIntValue extends IntegralValue {

	public static final UnsignedIntValue ZERO = new UnsignedIntValue(0L);

	public UnsignedIntValue(final long value) {
		super(value);
	}

	/** Keeps the low 32 bits. */
	public static UnsignedIntValue of(final long value) {
		// Masking wraps any long into range: of(-1L) gives 4294967295, and of(0x100000000L) gives
		// ZERO.
		final long v = value & 0xFFFFFFFFL;
		return (v == 0L) ? ZERO : new UnsignedIntValue(v);
	}

	@Override
	public int getTypeCode() {
		return -10;
	}

	@Override
	public Object toObject() {
		return value;
	}

	@Override
	public void writeTo(final ByteWriter out) {
		writeUnsigned(value, 19, out);
	}

	/**
	 * Writes zeroTag alone for zero, else zeroTag + 1..4 followed by the value in 1..4 bytes
	 * (unsigned), whichever is the smallest; a larger value takes zeroTag + 5 and a long.
	 */
	static void writeUnsigned(final long value, final int zeroTag, final ByteWriter out) {
		if (value == 0L) {
			out.writeByte(zeroTag);
		} else if ((value & ~0xFFL) == 0) {
			out.writeByte(zeroTag + 1);
			out.writeByte((int) value);
		} else if ((value & ~0xFFFFL) == 0) {
			out.writeByte(zeroTag + 2);
			out.writeShort((int) value);
		} else if ((value & ~0xFFFFFFL) == 0) {
			out.writeByte(zeroTag + 3);
			out.writeUInt24((int) value);
		} else if ((value & ~0xFFFFFFFFL) == 0) {
			out.writeByte(zeroTag + 4);
			out.writeInt((int) value);
		} else {
			// A long with its sign bit set fails every mask and lands here. An UnsignedLongValue
			// above Long.MAX_VALUE is one such long.
			out.writeByte(zeroTag + 5);
			out.writeLong(value);
		}
	}
}
