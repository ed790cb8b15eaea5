/*
 * Stores long values (type code -13) as signed 64-bit values. Reads go through readValue and
 * toLong, so a stored value is converted to a long on the way back.
 */
package com.fenvedex.core;

import com.fenvedex.spi.OReader;
import com.fenvedex.spi.OType;
import com.fenvedex.spi.OWriter;

/**
 * The type of long values.
 */
public final class LongType extends SysType {

	public LongType() {
		super(-13, long.class);
	}

	/**
	 * Reads the next stored value as a long.
	 */
	public static long readLong(OReader reader) {
		return toLong(readValue(reader), reader);
	}

	@Override
	public boolean isPrimitiveNumber() {
		return true;
	}

	@Override
	public Object newInstance() {
		return Long.valueOf(0L);
	}

	@Override
	public void writeStrictly(Object value, OWriter writer) {
		writer.writeSInt64Value(((Number) value).longValue());
	}

	@Override
	public Object readAndAdjust(OReader reader) {
		return Long.valueOf(readLong(reader));
	}

	@Override
	public void writeArray(Object array, OType elementType, OWriter writer) {
		// No length is written here, so readArray must be given the same count by its caller.
		long[] values = (long[]) array;
		for (int i = 0; i < values.length; i++) {
			writer.writeSInt64Value(values[i]);
		}
	}

	@Override
	public Object readArray(int size, OReader reader) {
		long[] values = new long[size];
		for (int i = 0; i < size; i++) {
			values[i] = readLong(reader);
		}
		return values;
	}

	@Override
	public boolean checkFirstByte(int firstByte) {
		// 35 to 40 are the tags that LongValue.writeBody emits: 35 for zero and 36 to 40 for a
		// byte, short, 24-bit, int or long body.
		return firstByte >= 35 && firstByte <= 40;
	}
}
