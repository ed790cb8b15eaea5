/*
 * A single shared marker value with type code -45 that writes one byte. compareTo returns 1
 * against any value with a higher type code; otherwise it negates that value's own comparison with
 * this one.
 */
package com.fenvedex.core;

public final class MaxValue extends Value {
	public static final MaxValue INSTANCE = new MaxValue();

	MaxValue() {
	}

	@Override
	public int getTypeCode() {
		return -45;
	}

	@Override
	public Object toObjectArray() {
		return null;
	}

	@Override
	public int byteSize() {
		return 4;
	}

	@Override
	public void writeTo(ByteWriter w) {
		writeMarker(w);
	}

	public static void writeMarker(ByteWriter w) {
		w.writeByte(106);
	}

	@Override
	public int compareTo(Object o) {
		if (o == this) {
			return 0;
		}

		// let the other value decide, and negate its result
		Value val = (Value) o;
		if (val.getTypeCode() > -45) {
			return 1;
		}

		return -val.compareTo(this);
	}

	@Override
	public int hashCode() {
		return 719; // just some constant
	}

	@Override
	public String toString() {
		return "MAX";
	}
}
