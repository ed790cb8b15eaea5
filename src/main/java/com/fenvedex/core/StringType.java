package com.fenvedex.core;

import com.fenvedex.spi.OReader;
import com.fenvedex.spi.OWriter;

/**
 * The type of String values.
 */
public final class StringType extends SysType {

	public StringType() {
		super(-25, String.class);
	}

	/**
	 * Reads the next stored value as a String: a stored string, null, or the text of a stored
	 * number, boolean or char.
	 */
	public static String readString(OReader reader) {
		Value value = readValue(reader);
		// A null from readValue means no value could be read, and it counts as a failure. A stored
		// null is not a failure.
		if (value == null) {
			reader.addFailurePoint();
			return null;
		}
		if (value.isNull()) {
			return null;
		}
		if (value.isStringValue()) {
			return value.asString();
		}
		// A value of any other kind is also a failure and reads as null.
		if (value.isNumeric() || value instanceof BoolValue) {
			return value.toString();
		}
		reader.addFailurePoint();
		return null;
	}

	@Override
	public Object newInstance() {
		// A new instance is the empty string, not null.
		return "";
	}

	@Override
	public void writeStrictly(Object value, OWriter writer) {
		ValueUtil.toValue(value).writeTo(writer);
	}

	@Override
	public Object readAndAdjust(OReader reader) {
		return readString(reader);
	}

	@Override
	public boolean checkFirstByte(int firstByte) {
		return firstByte == 0 || (firstByte >= 0x80 && firstByte < 0xC0);
	}
}
