package com.fenvedex.core;

/**
 * A long value: tag 35 for zero, else 36..40 with a byte, short, unsigned 24-bit, int or long
 * body, whichever is the smallest.
 */
public class LongValue extends IntegralValue {

	public static final LongValue ZERO = new LongValue(0L);

	public LongValue(final long value) {
		super(value);
	}

	public static LongValue of(final long value) {
		// Zero always returns the shared ZERO instance.
		return (value == 0L) ? ZERO : new LongValue(value);
	}

	@Override
	public int getTypeCode() {
		return -13;
	}

	@Override
	public Object toObject() {
		return value;
	}

	@Override
	public void writeTo(final ByteWriter out) {
		writeBody(value, out);
	}

	/** Writes a long as a tagged value (also the id of a reference with a wide owner). */
	public static void writeBody(final long value, final ByteWriter out) {
		if (value == 0L) {
			// Zero is written as the tag alone, with no body.
			out.writeByte(35);
		} else if (value == (byte) value) {
			out.writeByte(36);
			out.writeByte((int) value);
		} else if (value == (short) value) {
			out.writeByte(37);
			out.writeShort((int) value);
		} else if ((value & ~0xFFFFFFL) == 0) {
			out.writeByte(38);
			out.writeUInt24((int) value);
		} else if (value == (int) value) {
			out.writeByte(39);
			out.writeInt((int) value);
		} else {
			out.writeByte(40);
			out.writeLong(value);
		}
	}

	/** A count that grows in place (an aggregate's running count); it reads as a long. */
	public static final class Counter extends LongValue {

		public Counter(final long value) {
			super(value);
		}

		public void increment() {
			// The value changes in place, so a Counter must not be shared as a constant.
			value++;
		}
	}

	/** The latest of the times it is touched with. */
	public static final class Timestamp2 {

		long value;

		public Timestamp2(final long value) {
			this.value = value;
		}

		public long getValue() {
			return value;
		}

		public void touch(final long timestamp) {
			// An earlier time leaves the value as it is; only a later one replaces it.
			if (timestamp > value) value = timestamp;
		}
	}
}
