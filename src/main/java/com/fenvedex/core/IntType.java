/*
 * Gives int fields their storage form: values are written as signed 32-bit ints, arrays element by
 * element, and each read goes through readInt, which narrows whatever numeric value is stored.
 */
package com.fenvedex.core;

import com.fenvedex.spi.OReader;
import com.fenvedex.spi.OType;
import com.fenvedex.spi.OWriter;

/**
 * The type of int values.
 */
public final class IntType extends SysType {

	public IntType() {
		super(-11, int.class);
	}

	/**
	 * Reads the next stored value as an int.
	 */
	public static int readInt(OReader reader) {
		long l = toLong(readValue(reader), reader);
		// A stored long that does not fit is flagged but still truncated, e.g. 4294967296L casts
		// to 0, so 0 is returned along with a failure point.
		if ((int) l != l) {
			reader.addFailurePoint();
		}
		return (int) l;
	}

	@Override
	public boolean isPrimitiveNumber() {
		return true;
	}

	@Override
	public Object newInstance() {
		return Integer.valueOf(0);
	}

	@Override
	public void writeStrictly(Object value, OWriter writer) {
		writer.writeSInt32Value(((Number) value).intValue());
	}

	@Override
	public Object readAndAdjust(OReader reader) {
		return Integer.valueOf(readInt(reader));
	}

	@Override
	public void writeArray(Object array, OType elementType, OWriter writer) {
		int[] values = (int[]) array;
		for (int i = 0; i < values.length; i++) {
			writer.writeSInt32Value(values[i]);
		}
	}

	@Override
	public Object readArray(int size, OReader reader) {
		int[] values = new int[size];
		for (int i = 0; i < size; i++) {
			values[i] = readInt(reader);
		}
		return values;
	}

	@Override
	public boolean checkFirstByte(int firstByte) {
		// Tags 24 to 28 are the ones IntegerValue.writeBody chooses for an int, by body size.
		return firstByte >= 24 && firstByte <= 28;
	}
}
