package com.fenvedex.core;

/**
 * A whole number held in a long: the base of the integral kinds (byte, char, short, int, long and
 * their unsigned forms). Integral kinds compare with each other by value and hash as
 * {@link LongHashing#hashCode(long)}; an unsigned long above Long.MAX_VALUE holds a negative long.
 */
public abstract class IntegralValue extends Value {

	long value;

	protected IntegralValue(final long value) {
		this.value = value;
	}

	@Override
	public boolean isNumeric() {
		return true;
	}

	@Override
	public long longValue() {
		return value;
	}

	@Override
	public int intValue() {
		return (int) value;
	}

	/** Sums two integral values as a long; other kinds add from their side. */
	@Override
	public Value add(final Value val) {
		// Unsigned longs are left out because their negative long would add as a signed value.
		// Other sums wrap on long overflow.
		if (val instanceof IntegralValue && !(val instanceof UnsignedLongValue) && !(this instanceof UnsignedLongValue)) {
			return LongValue.of(value + ((IntegralValue) val).value);
		}
		if (val.isNumeric()) {
			// Numeric kinds with a type code below -16 add from their side; the rest sum as big
			// integers.
			return (val.getTypeCode() < -16) ? val.add(this) : BigIntegerValue.of(toBigInteger2().add(val.toBigInteger2()));
		}
		// A non-numeric addend leaves this value as it is.
		return this;
	}

	@Override
	public int compareTo(final Object other) {
		final Value val = (Value) other;
		if (val instanceof IntegralValue) {
			return compare(this, (IntegralValue) val);
		}
		// null and booleans sort below numbers; lower kinds (big integers, floats, decimals)
		// decide, with the sign flipped
		if (val.getTypeCode() > getTypeCode()) return 1;
		return -val.compareTo(this);
	}

	static int compare(final IntegralValue a, final IntegralValue b) {
		final long x = a.value, y = b.value;
		// A negative unsigned long is above Long.MAX_VALUE, so it is greater than any signed
		// value; two of them compare unsigned.
		if (x < 0 && a instanceof UnsignedLongValue) {
			return (y < 0 && b instanceof UnsignedLongValue) ? Long.compareUnsigned(x, y) : 1;
		}
		if (y < 0 && b instanceof UnsignedLongValue) return -1;
		return Long.compare(x, y);
	}

	@Override
	public int hashCode() {
		return LongHashing.hashCode(value);
	}
}
