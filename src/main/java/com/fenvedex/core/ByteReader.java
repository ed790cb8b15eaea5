package com.fenvedex.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;

/**
 * Reads what a {@link ByteWriter} writes: little-endian primitives, variable-length numbers,
 * length tags and strings, from a byte array between a position and a limit.
 */
public class ByteReader {

	/** The array read from. */
	protected byte[] buffer;

	/** The next read position. */
	protected int position;

	/** The end of the data. */
	protected int limit;

	/** Turns the ids of tag 108 into the values they stand for; null keeps them as ids. */
	protected ValueResolver valueResolver;

	/** Resolves an id read from the data into its value. */
	public interface ValueResolver {
		Object resolve(long id);
	}

	public ValueResolver getValueResolver() {
		return valueResolver;
	}

	/**
	 * Sets the resolver of tag-108 ids: a snapshot, or the reader context of a storage; null
	 * keeps the ids.
	 */
	public void setSnapshot(final ValueResolver resolver) {
		valueResolver = resolver;
	}

	/** A reader with no data yet; {@link #setBytes(byte[], int, int)} gives it some. */
	public ByteReader() {
	}

	public ByteReader(final byte[] data) {
		setBytes(data, 0, data.length);
	}

	/** Reads the whole array from its start. */
	public void setBytes(final byte[] data) {
		setBytes(data, 0, data.length);
	}

	/** Reads the array from the position to its end. */
	public void setBytes(final byte[] data, final int position) {
		setBytes(data, position, data.length);
	}

	public void setBytes(final byte[] data, final int position, final int limit) {
		this.buffer = data;
		this.position = position;
		this.limit = limit;
	}

	public byte[] getBuffer() {
		return buffer;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(final int position) {
		this.position = position;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(final int limit) {
		this.limit = limit;
	}

	/** Returns the number of bytes between the position and the limit. */
	public int remaining() {
		return limit - position;
	}

	/** Returns a copy of the bytes from the position to the limit. */
	public byte[] toByteArray() {
		// The position does not move.
		return Arrays.copyOfRange(buffer, position, limit);
	}

	/** Writes the next len bytes to the writer and moves past them. */
	public void copyTo(final int len, final ByteWriter out) {
		out.write(buffer, position, len);
		position += len;
	}

	// ---------------------------------------------------------------------------------------------
	// Fixed-size values
	// ---------------------------------------------------------------------------------------------

	public byte peekByte() {
		return buffer[position];
	}

	public boolean peekFlag() {
		return buffer[position] != 0;
	}

	public byte readByte() {
		return buffer[position++];
	}

	public int readUByte() {
		return buffer[position++] & 0xFF;
	}

	public boolean readBoolean() {
		return buffer[position++] != 0;
	}

	public short readShort() {
		final short v = getShort(buffer, position);
		position += 2;
		return v;
	}

	public int readUShort() {
		// Masked after the signed read: e.g. bytes 0xFF 0xFF give 65535.
		return readShort() & 0xFFFF;
	}

	/** An unsigned 24-bit int in three bytes (written by {@link ByteWriter#writeUInt24(int)}). */
	public int readUInt() {
		// getInt24 sign-extends the top byte, so the mask is needed for the unsigned value.
		final int v = getInt24(buffer, position) & 0xFFFFFF;
		position += 3;
		return v;
	}

	/** An unsigned 32-bit int in four bytes. */
	public long readUInt3() {
		return readInt() & 0xFFFFFFFFL;
	}

	public int readInt() {
		final int v = getInt(buffer, position);
		position += 4;
		return v;
	}

	/** A signed long in six bytes. */
	public long readLongShort() {
		// The low four bytes are unsigned and the high two signed, so the sign is kept: six 0xFF
		// bytes read as -1.
		final long v = (getInt(buffer, position) & 0xFFFFFFFFL)
				| ((long) getShort(buffer, position + 4) << 32);
		position += 6;
		return v;
	}

	public long readLong() {
		final long v = getLong(buffer, position);
		position += 8;
		return v;
	}

	public float readFloat() {
		return Float.intBitsToFloat(readInt());
	}

	public double readDouble() {
		return Double.longBitsToDouble(readLong());
	}

	/**
	 * Skips the header of an entity record, as EntityType.writeVersioned writes it: a version
	 * marker byte (0 for version 1, else 1 followed by the packed version), then the type version
	 * id. The position is then at the first member value.
	 */
	public void readHeader() {
		if (readByte() != 0) {
			// The packed version is read only to move past it.
			readPackedLong();
		}
		readInt();
	}

	public void skip(final int n) {
		position += n;
	}

	// ---------------------------------------------------------------------------------------------
	// Variable-length numbers (see ByteWriter.writeVarInt)
	// ---------------------------------------------------------------------------------------------

	public int readVarInt() {
		int v = 0;
		int shift = 0;
		byte b;
		do {
			b = buffer[position++];
			// Seven bits a byte, low group first; a negative byte (high bit set) means another
			// follows. E.g. 0xAC 0x02 gives 0x2C | 2 << 7 = 300.
			v |= (b & 0x7F) << shift;
			shift += 7;
		} while (b < 0);
		return v;
	}

	public long readPackedLong() {
		long v = 0;
		int shift = 0;
		byte b;
		do {
			b = buffer[position++];
			// Widened to long before shifting, as an int shift would wrap at 32 bits.
			v |= (long) (b & 0x7F) << shift;
			shift += 7;
		} while (b < 0);
		return v;
	}

	/** Skips one var int or packed long. */
	public void skip() {
		// Moves past every byte with the high bit set, then the last one.
		while (buffer[position++] < 0) {
			// a continuation byte
		}
	}

	/**
	 * Returns the payload length that a length tag (128 and up) announces: its low six bits, or,
	 * when they are all set (191, 255), a var int that follows.
	 */
	public int readLength(final int tag) {
		// E.g. tag 133 (0x85) announces 5 bytes.
		final int len = tag & 0x3F;
		return (len == 0x3F) ? readVarInt() : len;
	}

	/** Skips a var int length and that many bytes. */
	public void skipMarker() {
		final int len = readVarInt();
		position += len;
	}

	// ---------------------------------------------------------------------------------------------
	// Byte runs, strings and arrays
	// ---------------------------------------------------------------------------------------------

	public byte[] readBytes(final int len) {
		final byte[] bytes = Arrays.copyOfRange(buffer, position, position + len);
		position += len;
		return bytes;
	}

	/** A var int length followed by the bytes. */
	public byte[] readBytes() {
		return readBytes(readVarInt());
	}

	/** A string written by {@link ByteWriter#writeString(String)}, or null. */
	public String readString() {
		final int tag = readUByte();
		// Tag 0 is null; the length of any other counts bytes, not chars.
		if (tag == 0) {
			return null;
		}
		final int len = readLength(tag);
		final String s = decodeUtf(buffer, position, len);
		position += len;
		return s;
	}

	/** The UTF bytes of a string written by {@link ByteWriter#writeString(String)}, or null. */
	public byte[] readStringBytes() {
		final int tag = readUByte();
		return (tag == 0) ? null : readBytes(readLength(tag));
	}

	public String[] readStrings() {
		// The count is a four-byte int, not a var int.
		final String[] strings = new String[readInt()];
		for (int i = 0; i < strings.length; i++) {
			strings[i] = readString();
		}
		return strings;
	}

	public int[] readInts() {
		final int[] values = new int[readInt()];
		for (int i = 0; i < values.length; i++) {
			values[i] = readInt();
		}
		return values;
	}

	public long[] readLongs() {
		final long[] values = new long[readInt()];
		for (int i = 0; i < values.length; i++) {
			values[i] = readLong();
		}
		return values;
	}

	// ---------------------------------------------------------------------------------------------
	// Static access to little-endian values in an array
	// ---------------------------------------------------------------------------------------------

	public static byte getByte(final byte[] bytes, final int offset) {
		return bytes[offset];
	}

	public static int getUnsignedByte(final byte[] bytes, final int offset) {
		return bytes[offset] & 0xFF;
	}

	public static short getShort(final byte[] bytes, final int offset) {
		// The high byte is not masked; the cast to short keeps the low 16 bits.
		return (short) ((bytes[offset] & 0xFF) | (bytes[offset + 1] << 8));
	}

	/** A signed 24-bit int in three bytes. */
	public static int getInt24(final byte[] bytes, final int offset) {
		// Only the top byte is unmasked, so its sign fills the upper bits.
		return (bytes[offset] & 0xFF) | ((bytes[offset + 1] & 0xFF) << 8) | (bytes[offset + 2] << 16);
	}

	public static int getInt(final byte[] bytes, final int offset) {
		return (bytes[offset] & 0xFF) | ((bytes[offset + 1] & 0xFF) << 8)
				| ((bytes[offset + 2] & 0xFF) << 16) | (bytes[offset + 3] << 24);
	}

	public static long getLong(final byte[] bytes, final int offset) {
		// The low half is masked so its sign bit does not fill the high half.
		return (getInt(bytes, offset) & 0xFFFFFFFFL) | ((long) getInt(bytes, offset + 4) << 32);
	}

	/** Decodes len UTF bytes (one, two or three bytes a char) at the offset. */
	public static String decodeUtf(final byte[] bytes, final int offset, final int len) {
		// No char takes less than one byte, so len chars always suffice; n is the real count.
		final char[] chars = new char[len];
		int n = 0;
		int p = offset;
		final int end = offset + len;
		while (p < end) {
			final int c = bytes[p++] & 0xFF;
			if (c < 0x80) {
				chars[n++] = (char) c;
			}
			else if (c < 0xE0) {
				// A lead byte below 0xE0 takes one more byte, of which only the low six bits
				// count: e.g. 0xC3 0xA9 gives 0xE9.
				chars[n++] = (char) (((c & 0x1F) << 6) | (bytes[p++] & 0x3F));
			}
			else {
				// A lead byte of 0xE0 or more takes two more bytes, giving up to 16 bits for one
				// char.
				chars[n++] = (char) (((c & 0x0F) << 12) | ((bytes[p++] & 0x3F) << 6) | (bytes[p++] & 0x3F));
			}
		}
		return new String(chars, 0, n);
	}

	/**
	 * Reads an instance stored by Java serialization at the offset (an element of no registered
	 * type), resolving its classes through the loader, or as serialization does when it is null.
	 */
	public static Object readObject(final byte[] bytes, final int offset, final ClassLoader loader) {
		// The stream runs from the offset to the array end; no limit applies to this static
		// method.
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes, offset, bytes.length - offset)) {
			@Override
			protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (loader != null) {
					try {
						// false: the class is looked up but not initialized here.
						return Class.forName(desc.getName(), false, loader);
					} catch (ClassNotFoundException e) {
						// a primitive class, or one the loader does not know: as serialization does
					}
				}
				return super.resolveClass(desc);
			}
		}) {
			return in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			// Stream and missing-class failures both become an InternalException.
			throw new InternalException(e);
		}
	}
}
