/*
 * Reads stored values as bytes through toLong and writes bytes and byte arrays as signed byte
 * values, with one writer call per element.
 */
package com.fenvedex.core;

import com.fenvedex.spi.OReader;
import com.fenvedex.spi.OType;
import com.fenvedex.spi.OWriter;

/**
 * The type of byte values.
 */
public final class ByteType extends SysType {

	public ByteType() {
		super(-5, byte.class);
	}

	/**
	 * Reads the next stored value as a byte.
	 */
	public static byte readByte(OReader reader) {
		long l = toLong(readValue(reader), reader);
		// The cast round trip catches values outside -128..127: 300 becomes 44, a failure point is
		// recorded, and 44 is still returned.
		if ((byte) l != l) {
			reader.addFailurePoint();
		}
		return (byte) l;
	}

	@Override
	public boolean isPrimitiveNumber() {
		return true;
	}

	@Override
	public Object newInstance() {
		return Byte.valueOf((byte) 0);
	}

	@Override
	public void writeStrictly(Object value, OWriter writer) {
		writer.writeSByteValue(((Number) value).byteValue());
	}

	@Override
	public Object readAndAdjust(OReader reader) {
		return Byte.valueOf(readByte(reader));
	}

	@Override
	public void writeArray(Object array, OType elementType, OWriter writer) {
		byte[] values = (byte[]) array;
		for (int i = 0; i < values.length; i++) {
			writer.writeSByteValue(values[i]);
		}
	}

	@Override
	public Object readArray(int size, OReader reader) {
		byte[] values = new byte[size];
		for (int i = 0; i < size; i++) {
			// Each element gets the same range check, so an out-of-range element records a failure
			// point without stopping the array.
			values[i] = readByte(reader);
		}
		return values;
	}

	@Override
	public boolean checkFirstByte(int firstByte) {
		return firstByte == 5 || firstByte == 6;
	}
}
