/*
 * Wraps an int as an integral value with type code -8, converts it to a Java short or int on
 * request, and writes it in one to three bytes depending on its size.
 */
package com.fenvedex.core;

/**
 *  A small integer value.
 */
public final class SmallInt extends IntegralValue {
	
	public static final SmallInt ZERO = new SmallInt(0);
	public static final Object ZERO_VALUE = SmallInt.ZERO.toObject();
	
	public SmallInt(int value) {
		super(value);
	}
	
	public static SmallInt valueOf(int value) {
		// Zero reuses the shared ZERO instance; any other value gets a new object.
		return (value == 0) ? ZERO : new SmallInt(value);
	}
	
	@Override
	public final int getTypeCode() {
		return -8;
	}
	
	@Override
	public Object toObject() {
		// A value above 32767 does not fit in a short, so it yields null here; toJavaObject
		// returns an Integer for it instead.
		return (value > 32767L) ? null : toShort(value);
	}
	
	public static Object toShort(long value) {
		return (short) (int) value;
	}
	
	public Object toJavaObject() {
		if (value > 32767L) {
			return (int) value;
		} else {
			return toObject();
		}
	}
	
	@Override
	public void writeTo(ByteWriter byw) {
		SmallInt.writeSmall(intValue(), byw);
	}

	public static void writeSmall(int value, ByteWriter byw) {
		if (value == 0) {
			byw.writeByte(13);
		} else if ((value >> 8) == 0) {
			// The low byte is the tag 0xe and the value goes in the byte above it, so 5 is written
			// as the short 0x050e.
			byw.writeShort(0xe | value << 8);
		} else {
			byw.writeUInt24(0xf | value << 8);
		}
	}

}
