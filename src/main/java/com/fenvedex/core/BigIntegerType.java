/*
 * Converts stored values to BigInteger on read and writes BigIntegers as Values. The reader
 * records a failure point for each lossy or failed conversion.
 */
package com.fenvedex.core;

import com.fenvedex.spi.OReader;
import com.fenvedex.spi.OWriter;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * The type of BigInteger values.
 */
public final class BigIntegerType extends SysType {

	public BigIntegerType() {
		super(-16, BigInteger.class);
	}

	/**
	 * Reads the next stored value as a BigInteger (null for a stored null).
	 */
	public static BigInteger readBigInteger(OReader reader) {
		Value value = readValue(reader);
		if (value != null && value.isNull()) {
			return null;
		}
		if (value != null && value.isNumeric()) {
			BigInteger result;
			try {
				result = value.toBigInteger2();
			} catch (NumberFormatException e) {
				// NaN and the infinities
				reader.addFailurePoint();
				return null;
			}
			// a fraction is lost
			if (!isExact(value, new BigDecimal(result))) {
				reader.addFailurePoint();
			}
			// A lossy result is still returned, not null; only the exception path gives null.
			return result;
		}
		if (value != null && value.isStringValue()) {
			try {
				// Text is trimmed and parsed in base 10, so " -7 " reads as -7, while "1.5" or "x"
				// records a failure point and gives null.
				return new BigInteger(value.asString().trim());
			} catch (NumberFormatException e) {
				reader.addFailurePoint();
				return null;
			}
		}
		return BigInteger.valueOf(toLong(value, reader));
	}

	@Override
	public Object newInstance() {
		return BigInteger.ZERO;
	}

	@Override
	public void writeStrictly(Object value, OWriter writer) {
		ValueUtil.toValue(value).writeTo(writer);
	}

	@Override
	public Object readAndAdjust(OReader reader) {
		return readBigInteger(reader);
	}

	@Override
	public boolean checkFirstByte(int firstByte) {
		// Accepts 0 and the tags 41 to 46 that BigIntegerValue.writeTo emits for zero, for one to
		// four bytes, and for longer values.
		return firstByte == 0 || (firstByte >= 41 && firstByte <= 46);
	}
}
