/*
 * Converts between Java char values and stored values: readChar takes either a one-character
 * string or a number, records a failure point on the reader when the value does not fit a char,
 * and the single and array readers build on it.
 */
package com.fenvedex.core;

import com.fenvedex.spi.OReader;
import com.fenvedex.spi.OType;
import com.fenvedex.spi.OWriter;

/**
 * The type of char values.
 */
public final class CharType extends SysType {

	public CharType() {
		super(-6, char.class);
	}

	/**
	 * Reads the next stored value as a char.
	 */
	public static char readChar(OReader reader) {
		Value value = readValue(reader);
		if (value != null && value.isStringValue()) {
			String s = value.asString();
			// A string of any other length, such as "ab" or "", reads as 0 with a failure point.
			if (s.length() != 1) {
				reader.addFailurePoint();
				return 0;
			}
			return s.charAt(0);
		}
		long l = toLong(value, reader);
		// A number outside 0..65535 still narrows as a cast does (65536 gives 0), but is flagged.
		if ((char) l != l) {
			reader.addFailurePoint();
		}
		return (char) l;
	}

	@Override
	public boolean isPrimitiveNumber() {
		return true;
	}

	@Override
	public Object newInstance() {
		return Character.valueOf((char) 0);
	}

	@Override
	public void writeStrictly(Object value, OWriter writer) {
		writer.writeCharValue(((Character) value).charValue());
	}

	@Override
	public Object readAndAdjust(OReader reader) {
		return Character.valueOf(readChar(reader));
	}

	@Override
	public void writeArray(Object array, OType elementType, OWriter writer) {
		char[] values = (char[]) array;
		for (int i = 0; i < values.length; i++) {
			writer.writeCharValue(values[i]);
		}
	}

	@Override
	public Object readArray(int size, OReader reader) {
		char[] values = new char[size];
		for (int i = 0; i < size; i++) {
			values[i] = readChar(reader);
		}
		return values;
	}

	@Override
	public boolean checkFirstByte(int firstByte) {
		// Tags 7, 8 and 9 are the three forms CharValue writes.
		return firstByte >= 7 && firstByte <= 9;
	}
}
