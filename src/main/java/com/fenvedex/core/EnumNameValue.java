package com.fenvedex.core;

/**
 * An enum constant by its name, with the id of its enum type: tag 88, the type as a var int and
 * the name as a string. Ordered by type, then name.
 */
public final class EnumNameValue extends Value {

	final int type;
	final String name;

	public EnumNameValue(final int type, final String name) {
		this.type = type;
		this.name = name;
	}

	/** From the UTF bytes of the name, as read. */
	public EnumNameValue(final int type, final byte[] name) {
		// The whole array is decoded as the name.
		this(type, ByteReader.decodeUtf(name, 0, name.length));
	}

	/** The id of the enum type. */
	public int getType() {
		return type;
	}

	/** The name of the constant. */
	@Override
	public String asString() {
		return name;
	}

	@Override
	public int getTypeCode() {
		return -27;
	}

	@Override
	public void writeTo(final ByteWriter out) {
		out.writeByte(88);
		out.writeVarInt(type);
		out.writeString(name);
	}

	@Override
	public int compareTo(final Object other) {
		if (other instanceof EnumNameValue) {
			final EnumNameValue that = (EnumNameValue) other;
			// Names are compared with String.compareTo, which orders by UTF-16 code units.
			return (type != that.type) ? Integer.compare(type, that.type) : name.compareTo(that.name);
		}
		final Value val = (Value) other;
		// As in EnumIndexValue, kinds with a higher type code sort first, and lower kinds order
		// themselves.
		if (val.getTypeCode() > -27) return 1;
		return -val.compareTo(this);
	}

	@Override
	public int hashCode() {
		// Both type and name feed the hash, matching the order used in compareTo.
		return 31 * type + name.hashCode();
	}

	@Override
	public String toString() {
		return type + ":" + name;
	}
}
