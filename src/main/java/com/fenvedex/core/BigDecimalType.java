/*
 * Converts stored values to BigDecimal on read and writes BigDecimals as Values. readBigDecimal is
 * the shared reader. checkFirstByte lists the leading bytes this type accepts.
 */
package com.fenvedex.core;

import com.fenvedex.spi.OReader;
import com.fenvedex.spi.OWriter;

import java.math.BigDecimal;

/**
 * The type of BigDecimal values.
 */
public final class BigDecimalType extends SysType {

	public BigDecimalType() {
		super(-21, BigDecimal.class);
	}

	/**
	 * Reads the next stored value as a BigDecimal (null for a stored null).
	 */
	public static BigDecimal readBigDecimal(OReader reader) {
		Value value = readValue(reader);
		if (value != null && value.isNull()) {
			return null;
		}
		if (value != null && value.isNumeric()) {
			try {
				return value.toBigDecimal();
			} catch (NumberFormatException e) {
				// NaN and the infinities
				reader.addFailurePoint();
				return null;
			}
		}
		if (value != null && value.isStringValue()) {
			try {
				// Surrounding blanks are trimmed, so " 1.50 " reads as 1.50. Unparsable text
				// records a failure point and gives null.
				return new BigDecimal(value.asString().trim());
			} catch (NumberFormatException e) {
				reader.addFailurePoint();
				return null;
			}
		}
		// Anything else, including a null from readValue, goes through toLong and is widened to a
		// BigDecimal.
		return BigDecimal.valueOf(toLong(value, reader));
	}

	@Override
	public Object newInstance() {
		return BigDecimal.ZERO;
	}

	@Override
	public void writeStrictly(Object value, OWriter writer) {
		ValueUtil.toValue(value).writeTo(writer);
	}

	@Override
	public Object readAndAdjust(OReader reader) {
		return readBigDecimal(reader);
	}

	@Override
	public boolean checkFirstByte(int firstByte) {
		return firstByte == 0 || (firstByte >= 58 && firstByte <= 71);
	}
}
