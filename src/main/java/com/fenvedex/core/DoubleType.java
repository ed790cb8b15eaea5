/*
 * Stores doubles: single values and the elements of double arrays are written with
 * writeDoubleValue, and every read goes through readDouble, which converts the next stored value
 * with the reader.
 */
package com.fenvedex.core;

import com.fenvedex.spi.OReader;
import com.fenvedex.spi.OType;
import com.fenvedex.spi.OWriter;

/**
 * The type of double values.
 */
public final class DoubleType extends SysType {

	public DoubleType() {
		super(-19, double.class);
	}

	/**
	 * Reads the next stored value as a double.
	 */
	public static double readDouble(OReader reader) {
		return toDouble(readValue(reader), reader);
	}

	@Override
	public Object newInstance() {
		return Double.valueOf(0d);
	}

	@Override
	public void writeStrictly(Object value, OWriter writer) {
		// Casting to Number lets any numeric value, such as an Integer, be written as its double
		// value.
		writer.writeDoubleValue(((Number) value).doubleValue());
	}

	@Override
	public Object readAndAdjust(OReader reader) {
		return Double.valueOf(readDouble(reader));
	}

	@Override
	public void writeArray(Object array, OType elementType, OWriter writer) {
		// Only the elements are written, with no length, so readArray needs the size from its
		// caller.
		double[] values = (double[]) array;
		for (int i = 0; i < values.length; i++) {
			writer.writeDoubleValue(values[i]);
		}
	}

	@Override
	public Object readArray(int size, OReader reader) {
		double[] values = new double[size];
		for (int i = 0; i < size; i++) {
			values[i] = readDouble(reader);
		}
		return values;
	}

	@Override
	public boolean checkFirstByte(int firstByte) {
		return firstByte >= 53 && firstByte <= 57;
	}
}
