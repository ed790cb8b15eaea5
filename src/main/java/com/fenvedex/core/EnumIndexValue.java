package com.fenvedex.core;

/**
 * An enum constant by its ordinal, with the id of its enum type: tag 84 (byte type) or 85 (short
 * type) and a byte ordinal, else 86 and two var ints. Ordered by type, then ordinal.
 */
public class EnumIndexValue extends Value {

	final int type;
	final int index;

	public EnumIndexValue(final int type, final int index) {
		this.type = type;
		this.index = index;
	}

	/** The id of the enum type. */
	public int getType() {
		return type;
	}

	/** The ordinal. */
	@Override
	public int intValue() {
		return index;
	}

	@Override
	public int getTypeCode() {
		return -26;
	}

	@Override
	public void writeTo(final ByteWriter out) {
		// The compact form is used only when the type fits 16 bits and the ordinal 8 bits; for
		// example, type 300 with ordinal 5 is compact, and ordinal 256 falls back to tag 86.
		if ((type & ~0xFFFF) == 0 && (index & ~0xFF) == 0) {
			writeTagged(type, 84, out);
			out.writeByte(index);
		} else {
			out.writeByte(86);
			out.writeVarInt(type);
			out.writeVarInt(index);
		}
	}

	@Override
	public int compareTo(final Object other) {
		if (other instanceof EnumIndexValue) {
			final EnumIndexValue that = (EnumIndexValue) other;
			return (type != that.type) ? Integer.compare(type, that.type) : Integer.compare(index, that.index);
		}
		final Value val = (Value) other;
		// Kinds with a higher type code sort before this value; kinds with a lower code decide the
		// order themselves.
		if (val.getTypeCode() > -26) return 1;
		return -val.compareTo(this);
	}

	@Override
	public int hashCode() {
		// For example, type 2 with ordinal 3 hashes to 65.
		return 31 * type + index;
	}

	@Override
	public String toString() {
		return type + ":" + index;
	}
}
