/*
 * Holds a decimal number as the bytes of its unscaled value plus a scale. of(BigDecimal) stores
 * reverseBytes of BigInteger's array, and decodeBytes applies reverseBytes again before rebuilding
 * the value, which is cached on first use. Factories build the bytes from BigDecimal, long,
 * BigIntegerValue or double. Arithmetic with other numeric values goes through BigDecimal,
 * ordering goes through compareDecimals on the string form, and writeValue emits a compact tagged
 * encoding.
 */
package com.fenvedex.core;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;

/** It serves BigDecimal values */
public final class NumberConverter extends ByteNumber {
	
	/**
	 * A single zero byte with scale 0, the exact form writeValue encodes as one tag byte.
	 */
	public static final NumberConverter ZERO = new NumberConverter(new byte[1], 0);
	/**
	 * Depends on ZERO being declared above, since static fields initialize in order.
	 */
	public static final BigDecimal ZERO_DECIMAL = (BigDecimal)ZERO.toObject();

	final int scale;
	char[] chars;
	int dotIndex;
	
	public NumberConverter(byte[] bytes, int scale) {
		super(bytes);
		this.scale = scale;
	}

	public static NumberConverter of(BigIntegerValue value) {
		return new NumberConverter(value.getBytes(), 0);
	}
	
	public static NumberConverter of(BigDecimal value) {
		// BigDecimal.equals also compares scale, so 0.00 is not equal to BigDecimal.ZERO and gets
		// its own bytes.
		if (value.equals(BigDecimal.ZERO))
			return ZERO;
		byte[] initial = value.unscaledValue().toByteArray();
		byte[] bytes = reverseBytes(initial);
		return new NumberConverter(bytes, value.scale());
	}
	
	public static NumberConverter of(double value) {
		if (Double.isInfinite(value) || Double.isNaN(value))
			throw new InternalException();
		
		// The double equals mantissa times 2 to the exponent. For subnormals, the fraction is
		// doubled against the exponent 0 - 1075, which gives the same value.
		long bits = Double.doubleToLongBits(value);
		int sign = ((bits >> 63) == 0) ? 1 : -1;
	    // Extract exponent field
	    int exponent = (int) ((bits >> 52) & 0x7ffL);
	    // Extract mantissa field
	    long mantissa = (exponent == 0) ?
	                    (bits & 0xfffffffffffffL) << 1 :
	                    (bits & 0xfffffffffffffL) | 0x10000000000000L;
	
	    exponent -= 1075;
	    
		// Covers both 0.0 and -0.0.
		if (mantissa == 0L)
			return ZERO;

		// make odd if even
		while ((mantissa & 1L) == 0L) {
			mantissa >>= 1;
			exponent += 1;
		}
		IntArrayList words = bytesToWords(longToBytes(mantissa));
		int scale = 0;
		// m·2^-k equals m·5^k / 10^k, so the words are multiplied by 5^k and the scale becomes k.
		// Steps are capped at 5^13, and positive exponents at 2^30, so each multiplier fits in an
		// int. For 0.75, 3·25 = 75 with scale 2.
		if (exponent < 0) {
			scale = -exponent;
			while (exponent < 0) {
				multiplyBy(words, (int)Math.pow(5.0, Math.min(13, -exponent)));
				exponent += 13;
			}
		} else if (exponent > 0) {
			while (exponent > 0) {
				multiplyBy(words, (int)Math.pow(2.0, Math.min(30, exponent)));
				exponent -= 30;
			}
		}
		if (sign < 0)
			negate(words);
		int n = words.size();
		byte[] bytes = new byte[n << 2];
		for (int i = 0; i < n; i++)
			ByteWriter.putInt(bytes, (i<<2), words.get(i));
		bytes = trimBytes(bytes);
		return new NumberConverter(bytes, scale);
	}
	
	public static NumberConverter of(long value) {
		if (value == 0L)
			return ZERO;
		byte[] bytes = longToBytes(value);
		return new NumberConverter(bytes, 0);
	}
	
	@Override
	public int getTypeCode() {
		return -21;
	}

	@Override
	public Object toObject() {
		return toBigDecimal();
	}
	
	public Object getNumber() {
		return toObject();
	}
	
	@Override
	public int getScale() {
		return scale;
	}

	/** Estimated object size. **/
	@Override
	public int byteSize() {
		return 48 + bytes.length;
	}
	
	@Override
	public Value add(Value val) {
		switch (val.getTypeCode()) {
		// All these codes are summed exactly through BigDecimal.
		case -21: case -16: case -13: case -12: case -11: case -10: case -9: case -8: case -6: case -5: case -4:
			return of(toBigDecimal().add(val.toBigDecimal())); 
		case -18:
			float f = val.toFloat();
			// A NaN operand leaves this unchanged. An infinite operand is returned as the result.
			// Other type codes return this.
			if (Float.isNaN(f))
				return this;
			return (f==Float.NEGATIVE_INFINITY || f==Float.POSITIVE_INFINITY)?
					val:
					of(toBigDecimal().add(val.toBigDecimal()));
		case -19:
			double d = val.toDouble();
			if (Double.isNaN(d))
				return this;
			return (d==Double.NEGATIVE_INFINITY || d==Double.POSITIVE_INFINITY)?
					val:
					of(toBigDecimal().add(val.toBigDecimal()));
		}
		return this;
	}

	@Override
	public Value divide(long number) {
		// The quotient is rounded to DECIMAL128 precision, so dividing 1 by 3 gives a rounded value;
		// number 0 throws ArithmeticException.
		return of(toBigDecimal().divide(BigDecimal.valueOf(number), MathContext.DECIMAL128));
	}

	@Override
	public boolean isNonZero() {
		return !equals(NumberConverter.ZERO);
	}

	@Override
	public int intValue() {
		return toBigDecimal().intValue();
	}

	@Override
	public long longValue() {
		return toBigDecimal().longValue();
	}

	@Override
	public BigInteger toBigInteger2() {
		return toBigDecimal().toBigInteger();
	}

	@Override
	public float toFloat() {
		return toBigDecimal().floatValue();
		
	}

	@Override
	public double toDouble() {
		return toBigDecimal().doubleValue();
	}

	@Override
	public BigDecimal toBigDecimal() {
		// Decoded once and kept in the inherited cache.
		if (cache == null)
			cache = decodeBytes(bytes, scale);
		return (BigDecimal)cache;
	}

	public static BigDecimal decodeBytes(byte[] bytes, int scale) {
		BigInteger bi = new BigInteger(reverseBytes(bytes));
		return new BigDecimal(bi, scale);
	}

	@Override
	public void writeTo(ByteWriter out) {
		writeValue(bytes, scale, out);
	}
	
	public static void writeValue(byte[] bytes, int scale, ByteWriter out) {
		int n = bytes.length;
		// Zero becomes tag 58 alone. Scale 0 to 2 with up to 4 bytes uses one tag from 59 to 70: 2
		// bytes at scale 1 gives 59 + 3 + 1 = 63. Otherwise tag 71 is followed by scale and length
		// as varints. The raw bytes follow in every case except zero.
		if (n == 1 && bytes[0] == 0) {
			out.writeByte(58);
			return;
		}
		if (scale >= 0 && scale <= 2 && n <= 4)
			out.writeByte(59 + 3*(n-1) + scale);
		else {
			out.writeByte(71);
			out.writeVarInt(scale);
			out.writeVarInt(n);
		}
		for (int idx = 0; idx < n; idx++)
			out.writeByte(bytes[idx]);
	}
	
	@Override
	public int compareTo(Object o) {
		Value b = (Value)o;
		switch (b.getTypeCode()) {
		case -21:
			return compareDecimals(this, (NumberConverter)o);
		case -19:
			DoubleValue dv = (DoubleValue)o;
			// Positive infinity or NaN counts as greater than this, and negative infinity as
			// smaller.
			return dv.isInfiniteOrNaN() ? dv.isPositiveInfinityOrNaN() ? -1 : 1 : compareDecimals(this, NumberConverter.of(dv.toDouble()));
		case -18:
			FloatValue fv = (FloatValue)o;
			return fv.isInfiniteOrNaN() ? fv.isPositiveInfinityOrNaN() ? -1 : 1 : compareDecimals(this, NumberConverter.of(fv.toDouble()));
		// This value orders after values of these two codes.
		case -2: case 0:
			return 1;
		case -16:
			return compareDecimals(this, NumberConverter.of((BigIntegerValue)o));
		case -13: case -11: case -10: case -9:
		case -8: case -6: case -5: case -4: 
			return compareDecimals(this, NumberConverter.of(b.longValue()));
		case -12:
			return compareDecimals(this, NumberConverter.of(b.toBigDecimal()));
		}
		// Unknown types answer by comparing themselves with this and negating the result.
		return -b.compareTo(this);
	}
	
	@Override
	public int compareNumeric(Object o) {
		switch (((Value)o).getTypeCode()) {
		case -19:
			DoubleValue dv = (DoubleValue)o;
			return dv.isInfiniteOrNaN() ? dv.isPositiveInfinityOrNaN() ? -1 : 1 : TypeHelper.compare(toDouble(), dv.toDouble());
		case -18:
			FloatValue fv = (FloatValue)o;
			return fv.isInfiniteOrNaN() ? fv.isPositiveInfinityOrNaN() ? -1 : 1 : TypeHelper.compare(toFloat(), fv.toFloat());
		default:
			return super.compareNumeric(o);
		}
	}
	
	/**
	 * Compares in order: sign, then the position of the dot in the string form, which means the
	 * number of integer characters, then the characters with trailing fractional zeros removed. So
	 * 3 and 3.0 compare equal. dotPosition fills chars through toString, so it must run before
	 * chars is read.
	 */
	public static int compareDecimals(NumberConverter dbd1, NumberConverter dbd2) {
		int sign, curr;
		if ((sign = dbd1.sign) != dbd2.sign)
			return dbd1.sign;
		int decimal1 = dbd1.dotPosition();
		int decimal2 = dbd2.dotPosition();
		if (decimal1 != decimal2)
			return (decimal1 > decimal2) ? sign : -sign;
		char[] a1 = dbd1.chars;
		int len1 = trimmedLength(a1, decimal1);
		char[] a2 = dbd2.chars;
		int len2 = trimmedLength(a2, decimal2);
		for (int idx = 0; idx < Math.min(len1, len2); idx++)
			if ((curr = a1[idx] - a2[idx])!=0)
				return curr*sign;
		return (len1 - len2)*sign;
	}
	
	/**
	 * Drops trailing zeros only to the right of the dot, then a bare dot. "3.0" gives length 1,
	 * while "100" keeps all 3.
	 */
	static int trimmedLength(char[] a1, int dec1) {
		int len1;
		for (len1 = a1.length; len1 > dec1; len1--)
			if (a1[len1-1]!='0')
				break;
		if (a1[len1-1]=='.')
			len1--;
		return len1;
	}

	/**
	 * 0 means not yet computed. A number without a dot uses its string length.
	 */
	int dotPosition() {
		if (dotIndex == 0) {
			String s = toString();
			if ((dotIndex = s.indexOf('.')) < 0)
				dotIndex = s.length();
		}
		return dotIndex;
	}
	
	@Override
	public String toString() {
		if (chars == null)
			chars = super.toString().toCharArray();
		return new String(chars);
	}

	
}
