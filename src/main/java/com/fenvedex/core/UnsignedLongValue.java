package com.fenvedex.core;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * An unsigned long (0..2^64-1), held in a long whose sign bit stands for 2^63: tag 29 for zero,
 * else 30..34 with a one, two, three, four or eight byte body, whichever is the smallest.
 */
public final class UnsignedLongValue extends IntegralValue {

	public static final UnsignedLongValue ZERO = new UnsignedLongValue(0L);

	public UnsignedLongValue(final long value) {
		super(value);
	}

	public static UnsignedLongValue of(final long value) {
		// No masking is done because every long bit pattern is a valid unsigned value.
		return (value == 0L) ? ZERO : new UnsignedLongValue(value);
	}

	@Override
	public int getTypeCode() {
		return -12;
	}

	/** A Long, or a BigInteger above Long.MAX_VALUE. */
	@Override
	public Object toObject() {
		return (value >= 0) ? (Object) value : toBigInteger2();
	}

	@Override
	public double toDouble() {
		// The long's own double would be negative. Going through the BigInteger gives the unsigned
		// magnitude.
		return (value >= 0) ? value : toBigInteger2().doubleValue();
	}

	@Override
	public BigInteger toBigInteger2() {
		final BigInteger b = BigInteger.valueOf(value);
		// Adding 2^64 recovers the unsigned value: a stored -1 gives 18446744073709551615.
		return (value >= 0) ? b : b.add(BigInteger.ONE.shiftLeft(64));
	}

	@Override
	public BigDecimal toBigDecimal() {
		return new BigDecimal(toBigInteger2());
	}

	@Override
	public int hashCode() {
		// Above Long.MAX_VALUE no long is equal, so the hash is that of the equal double.
		return (value >= 0) ? super.hashCode() : DoubleValue.hashCode(toDouble());
	}

	@Override
	public void writeTo(final ByteWriter out) {
		UnsignedIntValue.writeUnsigned(value, 29, out);
	}
}
