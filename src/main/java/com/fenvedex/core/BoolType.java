/*
 * Reads stored values as booleans and writes booleans and boolean arrays element by element. It
 * accepts BoolValues, the strings true and false, and the numbers 0 and 1; anything else still
 * reads but records a failure point.
 */
package com.fenvedex.core;

import com.fenvedex.spi.OReader;
import com.fenvedex.spi.OType;
import com.fenvedex.spi.OWriter;

/**
 * The type of boolean values.
 */
public final class BoolType extends SysType {

	public BoolType() {
		super(-2, boolean.class);
	}

	/**
	 * Reads the next stored value as a boolean.
	 */
	public static boolean readBoolean(OReader reader) {
		Value value = readValue(reader);
		if (value instanceof BoolValue) {
			return ((BoolValue) value).isTrue();
		}
		if (value != null && value.isStringValue()) {
			String s = value.asString().trim();
			// Case is ignored after trimming, and any other text, such as "yes", records a failure
			// point and reads as false.
			if (!"true".equalsIgnoreCase(s) && !"false".equalsIgnoreCase(s)) {
				reader.addFailurePoint();
			}
			return "true".equalsIgnoreCase(s);
		}
		// Numbers and other values go through toLong, so 2 records a failure point yet reads as
		// true, since only 0 is false.
		long l = toLong(value, reader);
		if (l != 0 && l != 1) {
			reader.addFailurePoint();
		}
		return l != 0;
	}

	@Override
	public boolean isBoolean() {
		return true;
	}

	@Override
	public Object newInstance() {
		return Boolean.FALSE;
	}

	@Override
	public void writeStrictly(Object value, OWriter writer) {
		writer.writeBooleanValue(((Boolean) value).booleanValue());
	}

	@Override
	public Object readAndAdjust(OReader reader) {
		return Boolean.valueOf(readBoolean(reader));
	}

	@Override
	public void writeArray(Object array, OType elementType, OWriter writer) {
		boolean[] values = (boolean[]) array;
		for (int i = 0; i < values.length; i++) {
			writer.writeBooleanValue(values[i]);
		}
	}

	@Override
	public Object readArray(int size, OReader reader) {
		boolean[] values = new boolean[size];
		for (int i = 0; i < size; i++) {
			values[i] = readBoolean(reader);
		}
		return values;
	}

	@Override
	public boolean checkFirstByte(int firstByte) {
		// Tags 1 and 2 are the ones BoolValue.writeTo writes for true and false.
		return firstByte == 1 || firstByte == 2;
	}
}
