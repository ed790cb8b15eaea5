package com.fenvedex.core;

/**
 * A boolean value: tag 1 for true, 2 for false. False sorts below true, both below numbers.
 */
public final class BoolValue extends Value {

	public static final BoolValue TRUE = new BoolValue(true);
	public static final BoolValue FALSE = new BoolValue(false);

	final boolean value;

	/**
	 * Package-private; of() hands out the shared TRUE or FALSE.
	 */
	BoolValue(final boolean value) {
		this.value = value;
	}

	public static BoolValue of(final boolean value) {
		return value ? TRUE : FALSE;
	}

	@Override
	public int getTypeCode() {
		return -2;
	}

	@Override
	public Object toObject() {
		// Boxed to Boolean.
		return value;
	}

	public boolean isTrue() {
		return value;
	}

	@Override
	public boolean isNonZero() {
		return value;
	}

	@Override
	public void writeTo(final ByteWriter out) {
		out.writeByte(value ? 1 : 2);
	}

	@Override
	public int compareTo(final Object other) {
		// Same-kind values compare with false below true.
		if (other instanceof BoolValue) return Boolean.compare(value, ((BoolValue) other).value);
		final Value val = (Value) other;
		// null sorts below; the other kinds decide, with the sign flipped
		if (val.getTypeCode() > -2) return 1;
		return -val.compareTo(this);
	}

	@Override
	public int hashCode() {
		// The same values Boolean.hashCode gives.
		return value ? 1231 : 1237;
	}
}
