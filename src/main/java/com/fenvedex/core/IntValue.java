package com.fenvedex.core;

/**
 * A type, by its type id (tag 102 and a var int): what a reference simplifies to, and the value of
 * a Class. Types compare by id.
 */
public final class IntValue extends Value {

	final int value;

	public IntValue(final int value) {
		this.value = value;
	}

	public static IntValue of(final int value) {
		// A new instance on each call; nothing is cached.
		return new IntValue(value);
	}

	/** The type id. */
	public int getValue() {
		return value;
	}

	@Override
	public int getTypeCode() {
		return -42;
	}

	@Override
	public void writeTo(final ByteWriter out) {
		out.writeByte(102);
		out.writeVarInt(value);
	}

	@Override
	public int compareTo(final Object other) {
		if (other instanceof IntValue) return Integer.compare(value, ((IntValue) other).value);
		final Value val = (Value) other;
		// Kinds with a higher type code sort before a type; lower kinds decide, with the sign
		// flipped.
		if (val.getTypeCode() > -42) return 1;
		return -val.compareTo(this);
	}

	@Override
	public int hashCode() {
		// The hash is the id itself, consistent with comparison by id.
		return value;
	}

	@Override
	public String toString() {
		return "type " + value;
	}
}
