/*
 * Wraps a double as a Value with arithmetic, conversions, comparisons against other values and
 * serialized bytes, a compact byte encoding and hashing. NaN acts as a null operand in add and
 * makes isNumeric false. Conversions to integer and decimal forms yield zero for NaN and
 * infinities. of returns the shared ZERO and NAN instances instead of allocating new ones.
 */
package com.fenvedex.core;

import java.math.BigDecimal;
import java.math.BigInteger;

public final class DoubleValue extends Value {
	
	// Shared instances:
	public static final DoubleValue ZERO = new DoubleValue(0.0);
	public static final DoubleValue NAN = new DoubleValue(Double.NaN);
	
	/**
	 * These fields rely on ZERO and NAN being initialized above them; moving these lines earlier
	 * would call toObject on null during class initialization.
	 */
	public static final Object BOXED_ZERO = ZERO.toObject();
	public static final Object BOXED_NAN = NAN.toObject();
	
	final double value;
	
	public DoubleValue(double value) {
		this.value = value;
	}
	public static DoubleValue of(double value) {
		// -0.0 == 0.0 is true, so negative zero also maps to the shared ZERO.
		return value == 0.0 ? ZERO :
				Double.isNaN(value) ? NAN :
					new DoubleValue(value);
	}
	
	@Override
	public int getTypeCode() {
		return -19;
	}
	
	@Override
	public Object toObject() {
		return box(value);
	}
	
	public static Double box(double value) {
		return value;
	}
	
	@Override
	public boolean isNumeric() {
		return !Double.isNaN(value);
	}
	
	@Override
	public int byteSize() {
		return 20;
	}
	
	/**
	 * Returns true if Infinite or NaN.
	 * 
	 * @return a boolean value
	 */
	boolean isInfiniteOrNaN() {
		return Double.isInfinite(value) || Double.isNaN(value);
	}
	
	public boolean isPositiveInfinityOrNaN(){
		return value == Double.POSITIVE_INFINITY || Double.isNaN(value);
	}
	
	@Override
	public Value add(Value val) {
		switch(val.getTypeCode()) {
		case -19:
		case -18:
		case -16:
		case -13:
		case -12:
		case -11:
		case -10:
		case -9:
		case -8:
		case -6:
		case -5:
		case -4: {
			double val2 = val.toDouble();
			if (Double.isNaN(val2)) {
				// null + null = null
				if (Double.isNaN(value)) {
					return NullValue.INSTANCE;
				}
				return this;
			} else {
				if (Double.isNaN(value)) {
					// null + non-null = non-null
					return val;
				}
				// For example, 1.5 plus a value reading 2.5 gives a new 4.0, while NaN plus that
				// value returns the operand itself.
				return DoubleValue.of(value + val2);
			}
		}
		
		case -21: {
			// Reverse:
			return val.add(this);
		}
		
		default: {
			// Invalid addition:
			if (Double.isNaN(value)) {
				return NullValue.INSTANCE;
			}
			return this;
		}
		}
	}
	
	@Override
	public Value divide(long denom) {
		// A zero denominator follows IEEE rules: 1.0 / 0 gives positive infinity, and 0.0 / 0
		// gives NaN, which of maps to NAN.
		return of(value / denom);
	}
	
	@Override
	public boolean isNonZero() {
		return value != 0.0;
	}
	
	@Override
	public int intValue() {
		if (isInfiniteOrNaN()) {
			return 0;
		}
		// The cast truncates toward zero, so 3.9 gives 3 and -3.9 gives -3; infinities are caught
		// above instead of saturating.
		return (int)value;
	}
	
	@Override
	public long longValue() {
		if (isInfiniteOrNaN()) {
			return 0;
		}
		return (long)value;
	}
	
	@Override
	public BigInteger toBigInteger2() {
		if (isInfiniteOrNaN()) {
			return BigInteger.ZERO;
		}
		// new BigDecimal(double) expands the exact binary value, and toBigInteger then drops the
		// fraction.
		return new BigDecimal(value).toBigInteger();
	}
	
	@Override
	public float toFloat() {
		return (float)value;
	}
	
	@Override
	public double toDouble() {
		return value;
	}
	
	@Override
	public BigDecimal toBigDecimal() {
		if (isInfiniteOrNaN()) {
			return BigDecimal.ZERO;
		}
		return new BigDecimal(value);
	}
	
	@Override
	public void writeTo(ByteWriter byw) {
		writeDouble(value, byw);
	}
	
	public static void writeDouble(double value, ByteWriter byw) {
		// This test holds only for integral values in short range, so 1.5 and 40000.0 are written
		// raw. NaN fails it and reaches its own tag. -0.0 passes and is written as zero, losing
		// its sign.
		if (value == (short)value) {
			if (value == 0.0) {
				// Zero:
				byw.writeByte(53);
				return;
			}
			if ((value <= Byte.MAX_VALUE) && (value >= Byte.MIN_VALUE)) {
				// Byte (encoded in short):
				byw.writeShort(0x36 | ((int)value << 8));
				return;
			}
			// Short (encoded in three bytes):
			byw.writeUInt24(0x37 | ((int)value << 8));
			return;

		}
		if (Double.isNaN(value)) {
			// Not-a-number:
			byw.writeByte(57);
			return;
		}
		// Regular floating point conversion:
		byw.writeByte(56);
		byw.writeRawDouble(value);

	}
	
	@Override
	public int compareTo(Object obj) {
		Value val = (Value)obj;
		switch (val.getTypeCode()) {
		case -2:
		case 0:
			// Always greater:
			return 1;

		case -19:
		case -18:
			return compareTo(val.toDouble());
			
		case -9:
		case -8:
		case -6:
		case -5:
		case -4:
			// Infinity or Nan can compare
			if(isInfiniteOrNaN()) {
				// Positive infinity and NaN sort above every value of these types, and negative
				// infinity sorts below them.
				return isPositiveInfinityOrNaN() ? 1 : -1;
			}			
			return compareTo(val.toFloat());

		case -12:
			// Infinity or Nan can compare
			if(isInfiniteOrNaN()) {
				return isPositiveInfinityOrNaN() ? 1 : -1;
			}			
			return NumberConverter.compareDecimals(NumberConverter.of(value),
					NumberConverter.of(val.toBigDecimal()));
			
		case -11:
		case -10:
			// Infinity or Nan can compare
			if(isInfiniteOrNaN()) {
				return isPositiveInfinityOrNaN() ? 1 : -1;
			}			
			return compareTo(val.toDouble());
			
		case -13:
			if(isInfiniteOrNaN()) {
				return isPositiveInfinityOrNaN() ? 1 : -1;
			}			
			return NumberConverter.compareDecimals(NumberConverter.of(value),
					NumberConverter.of(val.longValue()));
			
		case -16:
			// Infinity or Nan can compare
			if(isInfiniteOrNaN()) {
				return isPositiveInfinityOrNaN() ? 1 : -1;
			}			
			return NumberConverter.compareDecimals(NumberConverter.of(value),
					NumberConverter.of((BigIntegerValue)obj));

		// Other types compare themselves against this value, and the sign of their result is
		// flipped.
		default:
			// Standard comparison:
			return -val.compareTo(this);
		}
	}
	
	@Override
	public int compareNumeric(Object obj) {
		Value val = (Value)obj;
		switch (val.getTypeCode()) {
		case -13:
			if (isInfiniteOrNaN()) {
				return isPositiveInfinityOrNaN() ? 1 : -1;
			}
			return TypeHelper.compare(value, val.toDouble());

		default:
			return super.compareNumeric(obj);
		}
	}
	
	@Override
	public int compareSerialized(ByteReader byr, boolean greater) {
		
		// Tags 54, 55, 56 and 57 are the ones writeDouble emits; unlisted tags are decoded as a
		// full value and compared through compareTo(Object).
		int type = byr.readUByte();
		switch (type) {

		case 0:
			return greater ? Integer.MIN_VALUE : 1;
		
		case 3:
		case 5:
		case 7:
		case 13:
		case 16:
		case 19:
		case 24:
		case 29:
		case 35:
		case 48:
		case 53:
			return compareTo(0.0);

		case 49:
			return compareTo(byr.readByte());
			
		case 50:
			return compareTo(byr.readShort());
			
		case 51:
			return compareTo(byr.readFloat());

		case 52:
			return compareTo(Double.NaN);
			
		case 54:
			return compareTo(byr.readByte());
		case 55:
			return compareTo(byr.readShort());
			
		case 56:
			return compareTo(byr.readDouble());

		case 57:
			return compareTo(Double.NaN);

		default:
			// Read the value:
			return compareTo(ValueUtil.readValueWithTag(type, byr));
		}
	}
	
	int compareTo(double val) {
		return TypeHelper.compare(value, val);
	}
	
	@Override
	public int hashCode() {
		return hashCode(value);
	}
	
	public static int hashCode(double value) {
		long l;
		// Integral values hash through their long form, so 5.0 uses LongHashing.hashCode(5) and
		// -0.0 hashes like 0.0. NaN and values beyond long range, such as 1e300 whose cast
		// saturates, take the bit-pattern path.
		if ((l = (long)value) == value) {
			return LongHashing.hashCode(l);
		}
		long x = Double.doubleToLongBits(value);
		return (int)(x ^ (x >> 32));
	}

}
