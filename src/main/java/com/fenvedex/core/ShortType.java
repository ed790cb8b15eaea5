/*
 * Reads and writes short values and arrays of them: readShort turns any stored value into a long
 * and narrows it, readAndAdjust and readArray build on it, and writing uses 16-bit signed values.
 */
package com.fenvedex.core;

import com.fenvedex.spi.OReader;
import com.fenvedex.spi.OType;
import com.fenvedex.spi.OWriter;

/**
 * The type of short values.
 */
public final class ShortType extends SysType {

	public ShortType() {
		super(-9, short.class);
	}

	/**
	 * Reads the next stored value as a short.
	 */
	public static short readShort(OReader reader) {
		long l = toLong(readValue(reader), reader);
		// A value that narrowing changes is still returned cast, but it marks a failure point on
		// the reader; for example, 40000 comes back as -25536.
		if ((short) l != l) {
			reader.addFailurePoint();
		}
		return (short) l;
	}

	@Override
	public boolean isPrimitiveNumber() {
		return true;
	}

	@Override
	public Object newInstance() {
		return Short.valueOf((short) 0);
	}

	@Override
	public void writeStrictly(Object value, OWriter writer) {
		writer.writeSInt16Value(((Number) value).shortValue());
	}

	@Override
	public Object readAndAdjust(OReader reader) {
		return Short.valueOf(readShort(reader));
	}

	@Override
	public void writeArray(Object array, OType elementType, OWriter writer) {
		short[] values = (short[]) array;
		for (int i = 0; i < values.length; i++) {
			writer.writeSInt16Value(values[i]);
		}
	}

	@Override
	public Object readArray(int size, OReader reader) {
		short[] values = new short[size];
		for (int i = 0; i < size; i++) {
			values[i] = readShort(reader);
		}
		return values;
	}

	@Override
	public boolean checkFirstByte(int firstByte) {
		// Tags 16 to 18 are the three short encodings: zero, one byte, or two bytes.
		return firstByte >= 16 && firstByte <= 18;
	}
}
