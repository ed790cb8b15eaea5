package com.fenvedex.core;

import java.math.BigDecimal;

/**
 * A float value: tag 48 for zero, 49 and a byte or 50 and a short for a whole value in their
 * range, 52 for NaN, else 51 and the float bits. As with doubles, NaN stands for null.
 */
public final class FloatValue extends Value {

	public static final FloatValue ZERO = new FloatValue(0.0f);
	public static final FloatValue NAN = new FloatValue(Float.NaN);

	final float value;

	public FloatValue(final float value) {
		this.value = value;
	}

	/** Zero (also -0.0) and NaN give the shared instances. */
	public static FloatValue of(final float value) {
		// -0.0f == 0.0f is true, so the sign of -0.0 is not kept.
		return (value == 0.0f) ? ZERO : Float.isNaN(value) ? NAN : new FloatValue(value);
	}

	@Override
	public int getTypeCode() {
		return -18;
	}

	@Override
	public Object toObject() {
		return value;
	}

	@Override
	public boolean isNumeric() {
		// NaN stands for null, so it is not numeric.
		return !Float.isNaN(value);
	}

	boolean isInfiniteOrNaN() {
		return Float.isInfinite(value) || Float.isNaN(value);
	}

	public boolean isPositiveInfinityOrNaN() {
		return value == Float.POSITIVE_INFINITY || Float.isNaN(value);
	}

	/** Infinities and NaN give 0, as for doubles. */
	@Override
	public long longValue() {
		return isInfiniteOrNaN() ? 0L : (long) value;
	}

	@Override
	public int intValue() {
		return isInfiniteOrNaN() ? 0 : (int) value;
	}

	@Override
	public float toFloat() {
		return value;
	}

	@Override
	public double toDouble() {
		return value;
	}

	@Override
	public BigDecimal toBigDecimal() {
		// This is the exact binary value, e.g. 0.1f gives 0.100000001490116119384765625.
		// BigDecimal holds no infinity or NaN, so those give zero.
		return isInfiniteOrNaN() ? BigDecimal.ZERO : new BigDecimal(value);
	}

	@Override
	public boolean isNonZero() {
		return value != 0.0f;
	}

	/** Adds as a double (a sum of floats widens to double). */
	@Override
	public Value add(final Value val) {
		return DoubleValue.of(value).add(val);
	}

	@Override
	public int compareTo(final Object other) {
		final Value val = (Value) other;
		switch (val.getTypeCode()) {
		// A value of type code 0 or -2 ranks below every float.
		case 0:
		case -2:
			return 1;
		case -18:
			return TypeHelper.compare(value, ((FloatValue) val).value);
		case -4: case -5: case -6: case -8: case -9: case -10: case -11: case -12: case -13: case -16:
			// Infinities and NaN rank without reading the other side; a finite float is compared
			// exactly, as a decimal.
			if (isInfiniteOrNaN())
				return (value < 0.0f) ? -1 : 1;
			return new BigDecimal(value).compareTo(val.toBigDecimal());
		default:
			// doubles, decimals and the kinds below numbers decide, with the sign flipped
			return -val.compareTo(this);
		}
	}

	@Override
	public int hashCode() {
		return DoubleValue.hashCode(value);
	}

	@Override
	public void writeTo(final ByteWriter out) {
		// This holds for whole values from -32768 to 32767 and for -0.0, which is then written as
		// plain zero. NaN fails it, since (short) NaN is 0.
		if (value == (short) value) {
			if (value == 0.0f) {
				out.writeByte(48);
			} else if (value == (byte) value) {
				out.writeByte(49);
				// For example, 100.0f is written as 49 and 100, 1000.0f as 50 and a short, and
				// 0.5f as 51 and its four bit bytes.
				out.writeByte((int) value);
			} else {
				out.writeByte(50);
				out.writeShort((int) value);
			}
		} else if (Float.isNaN(value)) {
			out.writeByte(52);
		} else {
			out.writeByte(51);
			out.writeInt(Float.floatToRawIntBits(value));
		}
	}
}
