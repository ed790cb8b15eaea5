package com.fenvedex.core;

/**
 * An enum constant by its ordinal in the form of tag 87 and two var ints (type id, ordinal); it
 * orders and converts as {@link EnumIndexValue}.
 */
public final class EnumLargeValue extends EnumIndexValue {

	public EnumLargeValue(final int type, final int index) {
		super(type, index);
	}

	@Override
	public void writeTo(final ByteWriter out) {
		// This is always the long form, even when the values would fit the compact tags.
		out.writeByte(87);
		out.writeVarInt(type);
		out.writeVarInt(index);
	}
}
