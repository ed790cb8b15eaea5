package com.fenvedex.core;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * A BigInteger value, held as little-endian two's-complement bytes: tag 41 for zero, 42..45 and
 * the bytes for one to four bytes, else 46, a var int length and the bytes.
 */
public final class BigIntegerValue extends ByteNumber {

	/**
	 * One zero byte, the form writeTo recognises for tag 41.
	 */
	public static final BigIntegerValue ZERO = new BigIntegerValue(new byte[1]);

	public BigIntegerValue(final byte[] bytes) {
		super(bytes);
	}

	public static BigIntegerValue of(final BigInteger value) {
		// toByteArray is big-endian, so it is reversed to the stored little-endian order; e.g. 256
		// gives {1,0}, stored as {0,1}.
		return (value.signum() == 0) ? ZERO : new BigIntegerValue(reverseBytes(value.toByteArray()));
	}

	public static BigIntegerValue of(final long value) {
		return (value == 0L) ? ZERO : new BigIntegerValue(longToBytes(value));
	}

	@Override
	public int getTypeCode() {
		return -16;
	}

	@Override
	public Object toObject() {
		return toBigInteger2();
	}

	@Override
	public BigInteger toBigInteger2() {
		// Decoded once and kept; reversed back because BigInteger takes big-endian bytes.
		if (cache == null)
			cache = new BigInteger(reverseBytes(bytes));
		return (BigInteger) cache;
	}

	/** The low 64 bits, as BigInteger.longValue gives them. */
	@Override
	public long longValue() {
		return toBigInteger2().longValue();
	}

	@Override
	public double toDouble() {
		return toBigInteger2().doubleValue();
	}

	@Override
	public BigDecimal toBigDecimal() {
		return new BigDecimal(toBigInteger2());
	}

	@Override
	public boolean isNonZero() {
		return toBigInteger2().signum() != 0;
	}

	/** Sums with integral values as a BigInteger; floats, doubles and decimals add from their side. */
	@Override
	public Value add(final Value val) {
		if (!val.isNumeric()) return this;
		// Type codes below -16 do the sum on their side.
		if (val.getTypeCode() < -16) return val.add(this);
		return of(toBigInteger2().add(val.toBigInteger2()));
	}

	@Override
	public int compareTo(final Object other) {
		final Value val = (Value) other;
		// Both are integral, so the comparison is exact in BigInteger.
		if (val instanceof IntegralValue || val instanceof BigIntegerValue) {
			return toBigInteger2().compareTo(val.toBigInteger2());
		}
		// null and booleans sort below; floats, doubles and decimals decide, with the sign flipped
		if (val.getTypeCode() > -16) return 1;
		return -val.compareTo(this);
	}

	@Override
	public void writeTo(final ByteWriter out) {
		final int n = bytes.length;
		if (n == 1 && bytes[0] == 0) {
			out.writeByte(41);
		} else if (n <= 4) {
			// The tag carries the length: e.g. three bytes give tag 44.
			out.writeByte(41 + n);
			out.write(bytes, 0, n);
		} else {
			out.writeByte(46);
			// Five bytes or more take the long form.
			out.writeBytes(bytes);
		}
	}
}
