/*
 * Reads and writes float fields: readFloat takes a stored FloatValue as it is and narrows any
 * other value to float through a double, marking a failure point on the reader when that loses
 * precision. Single values and arrays both pass through readFloat and writeFloatValue.
 */
package com.fenvedex.core;

import com.fenvedex.spi.OReader;
import com.fenvedex.spi.OType;
import com.fenvedex.spi.OWriter;

/**
 * The type of float values.
 */
public final class FloatType extends SysType {

	public FloatType() {
		// -18 matches the type code of FloatValue.
		super(-18, float.class);
	}

	/**
	 * Reads the next stored value as a float.
	 */
	public static float readFloat(OReader reader) {
		Value value = readValue(reader);
		if (value instanceof FloatValue) {
			return value.toFloat();
		}
		double d = toDouble(value, reader);
		// NaN never equals itself, hence the NaN test; the double 0.1 narrows to a different float
		// and is marked.
		float f = (float) d;
		// a double (or a long) that no float holds exactly is rounded
		if (f != d && !Double.isNaN(d)) {
			reader.addFailurePoint();
		}
		return f;
	}

	@Override
	public Object newInstance() {
		return Float.valueOf(0f);
	}

	@Override
	public void writeStrictly(Object value, OWriter writer) {
		writer.writeFloatValue(((Number) value).floatValue());
	}

	@Override
	public Object readAndAdjust(OReader reader) {
		return Float.valueOf(readFloat(reader));
	}

	@Override
	public void writeArray(Object array, OType elementType, OWriter writer) {
		float[] values = (float[]) array;
		for (int i = 0; i < values.length; i++) {
			writer.writeFloatValue(values[i]);
		}
	}

	@Override
	public Object readArray(int size, OReader reader) {
		float[] values = new float[size];
		for (int i = 0; i < size; i++) {
			values[i] = readFloat(reader);
		}
		return values;
	}

	@Override
	public boolean checkFirstByte(int firstByte) {
		// 48 to 52 are the first bytes FloatValue.writeTo writes, from zero to NaN.
		return firstByte >= 48 && firstByte <= 52;
	}
}
