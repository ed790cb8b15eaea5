package com.fenvedex.core;

/**
 * A key with the raw bytes of its content (a record, or an embedded object). With no key the
 * bytes start with the type id, and are written as tags 192..255 (the length in the tag, or 255 and
 * a var int) and the bytes. A null-value key with bytes that hold only a type id and a zero byte
 * is written as tag 103 (byte id) or 104 (short id). Any other key: tag 123, the key, a var int
 * length and the bytes. Ordered and hashed by the key alone (no key as null), like a PairValue.
 */
public final class KeyDataValue extends Value {

	final Value key;
	final byte[] data;

	public KeyDataValue(final Value key, final byte[] data) {
		this.key = key;
		this.data = data;
	}

	/** Reads the key and the bytes that follow tag 123. */
	public static KeyDataValue read(final ByteReader in) {
		final Value key = ValueUtil.readValue(in);
		// The bytes that follow the key are read as one length-prefixed block.
		return new KeyDataValue(key, in.readBytes());
	}

	/** The key, or null for content that starts with its type id. */
	public Value getKey() {
		return key;
	}

	public byte[] getData() {
		return data;
	}

	@Override
	public int getTypeCode() {
		// Below the plain kinds, so that any value facing content lets the content compare.
		return -58;
	}

	@Override
	public int byteSize() {
		return 20 + data.length + ((key != null) ? key.byteSize() : 0);
	}

	@Override
	public void writeTo(final ByteWriter out) {
		final int n = data.length;
		if (key == null) {
			// Tags 0xC0..0xFE carry lengths 0..62, e.g. 10 bytes give 0xCA; 0xFF is kept as the
			// marker for a var int length.
			if (n < 63) {
				out.writeByte(0xC0 | n);
			} else {
				out.writeByte(0xFF);
				out.writeVarInt(n);
			}
			out.write(data, 0, n);
			return;
		}
		// The short form holds only a null key, a type id and a trailing zero byte.
		if (key.isNull() && n >= 2 && data[n - 1] == 0) {
			final ByteReader in = new ByteReader(data);
			final int id = in.readVarInt();
			// The id must fit 16 bits, and its var int must fill all the bytes before the final
			// zero.
			if ((id & ~0xFFFF) == 0 && in.getPosition() == n - 1 && ByteWriter.getLengthSize(id) == n - 1) {
				writeTagged(id, 103, out);
				return;
			}
		}
		out.writeByte(123);
		key.writeTo(out);
		out.writeBytes(data);
	}

	Value keyOrNull() {
		// No key orders and hashes like null.
		return (key != null) ? key : NullValue.INSTANCE;
	}

	@Override
	public int compareTo(final Object other) {
		if (other instanceof KeyDataValue) {
			return keyOrNull().compareTo(((KeyDataValue) other).keyOrNull());
		}
		final Value val = (Value) other;
		// Kinds with a lower type code decide, with the sign flipped; others compare with the key
		// alone.
		if (val.getTypeCode() < -58) return -val.compareTo(this);
		return keyOrNull().compareTo(val);
	}

	@Override
	public int hashCode() {
		return keyOrNull().hashCode();
	}

	@Override
	public String toString() {
		return keyOrNull() + "[" + data.length + " bytes]";
	}
}
