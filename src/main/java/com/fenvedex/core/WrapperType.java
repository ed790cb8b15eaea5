package com.fenvedex.core;

import com.fenvedex.spi.OReader;
import com.fenvedex.spi.OWriter;

/**
 * The type of a primitive wrapper class (Integer, Long ...): values as the primitive type stores
 * them, and null. Its id is the code ValueUtil gives the wrapper class (Integer -75, the primitive
 * int's -11 less 64); its code is the folded one, the code of the primitive (ValueUtil.codeOf).
 * Its arrays are arrays of the wrapper class.
 */
public final class WrapperType extends SysType {

	final SysType primitiveType;

	public WrapperType(Class wrapperClass, TypeManager manager) {
		super(ValueUtil.lookupCode(wrapperClass), wrapperClass);
		// The primitive type must already be registered in the manager under the folded code.
		primitiveType = (SysType) manager.getTypeById(ValueUtil.codeOf(wrapperClass));
	}

	@Override
	public int getCode() {
		return primitiveType.getCode();
	}

	@Override
	public boolean isBoolean() {
		return primitiveType.isBoolean();
	}

	@Override
	public Object newInstance() {
		return primitiveType.newInstance();
	}

	@Override
	public void writeStrictly(Object value, OWriter writer) {
		if (value == null) {
			// Null is one 0 byte. readAndAdjust reads any leading 0 as null, so a primitive
			// encoding here must not begin with 0.
			writer.writeByte(0);
		} else {
			primitiveType.writeStrictly(value, writer);
		}
	}

	@Override
	public Object readAndAdjust(OReader reader) {
		if (reader.peekByte() == 0) {
			reader.readUByte();
			return null;
		}
		return primitiveType.readAndAdjust(reader);
	}

	@Override
	public boolean checkFirstByte(int firstByte) {
		return firstByte == 0 || primitiveType.checkFirstByte(firstByte);
	}
}
