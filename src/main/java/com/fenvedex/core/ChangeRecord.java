package com.fenvedex.core;

/**
 * A keyed change of a stored record: the code (1 insert, 2 update, 3 store, 4 remove), the key,
 * the version and the record bytes (none for a removal). Written as tag 125, the code, the key,
 * the version (packed), a flag for the bytes and the bytes with their length.
 */
public final class ChangeRecord extends ChangeOperation {

	final long version;
	final byte[] data;

	public ChangeRecord(final int code, final Value key, final long version, final byte[] data) {
		super(code, key);
		this.version = version;
		this.data = data;
	}

	/** Keeps the first length bytes of data. */
	public ChangeRecord(final int code, final Value key, final long version, final byte[] data, final int length) {
		// copyOf gives the record its own bytes, so the caller may reuse data afterwards.
		this(code, key, version, java.util.Arrays.copyOf(data, length));
	}

	public static ChangeRecord read(final ByteReader in) {
		final int code = in.readByte();
		final Value key = ValueUtil.readValue(in);
		final long version = in.readPackedLong();
		// Reading starts after the tag 125, which the caller has already consumed; the flag
		// decides whether a length and bytes follow.
		return new ChangeRecord(code, key, version, in.readBoolean() ? in.readBytes() : null);
	}

	public byte[] getData() {
		return data;
	}

	@Override
	public int getTypeCode() {
		return -61;
	}

	@Override
	public int byteSize() {
		// A fixed 24, plus the key's size and the record bytes.
		return 24 + operand.byteSize() + ((data != null) ? data.length : 0);
	}

	@Override
	public void writeTo(final ByteWriter out) {
		out.writeByte(125);
		out.writeByte(code);
		operand.writeTo(out);
		out.writePackedLong(version);
		out.writeBoolean(data != null);
		if (data != null) {
			out.writeBytes(data);
		}
	}

	@Override
	public int compareTo(final Object other) {
		if (other instanceof ChangeOperation) {
			// Ordered by key only: code, version and bytes are ignored, so two changes of one key
			// compare equal.
			return operand.compareTo(((ChangeOperation) other).operand);
		}
		return operand.compareTo(other);
	}
}
