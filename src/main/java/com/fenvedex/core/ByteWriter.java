package com.fenvedex.core;

import java.util.Arrays;

/**
 * Writes little-endian primitives, variable-length numbers and strings into a byte array.
 * <p>
 * The array has a fixed size here; {@link ExtByteWriter} overrides {@link #growBuffer()} to let it
 * grow. Every variable-length form is the exact inverse of the matching {@link ByteReader} read.
 */
public class ByteWriter {

	/** The array written into. */
	protected byte[] buffer;

	/** The usable length of the buffer. */
	protected int capacity;

	/** The next write position, which is also the length of the data written so far. */
	protected int position;

	public ByteWriter(final byte[] buffer, final int position) {
		this.buffer = buffer;
		this.capacity = buffer.length;
		// Data before the given position counts as written, so getLength includes it.
		this.position = position;
	}

	/**
	 * Enlarges the buffer, keeping its content. A fixed buffer cannot grow.
	 *
	 * @return true if the capacity grew.
	 */
	protected boolean growBuffer() {
		return false;
	}

	// Makes room for n more bytes at the position.
	private void reserve(final int n) {
		// Loops because one growth may not give n bytes; a fixed buffer fails at once, reporting
		// the first index past the end.
		while (position + n > capacity) {
			if (!growBuffer()) {
				throw new ArrayIndexOutOfBoundsException(position + n);
			}
		}
	}

	public void setPosition(final int position) {
		this.position = position;
	}

	/** Returns the number of bytes written, i.e. the write position. */
	public int getLength() {
		return position;
	}

	/** Returns the internal array itself (valid up to {@link #getLength()}). */
	public byte[] getBuffer() {
		return buffer;
	}

	/** Returns a copy of the bytes written. */
	public byte[] toByteArray() {
		return Arrays.copyOf(buffer, position);
	}

	// ---------------------------------------------------------------------------------------------
	// Fixed-size values
	// ---------------------------------------------------------------------------------------------

	public void writeByte(final int value) {
		reserve(1);
		buffer[position++] = (byte) value;
	}

	/** One byte: 1 for true, 0 for false. */
	public void writeBoolean(final boolean value) {
		writeByte(value ? 1 : 0);
	}

	public void writeShort(final int value) {
		reserve(2);
		// Low byte first, and only the low 16 bits are kept: 0x1234 is written as 0x34, 0x12.
		buffer[position] = (byte) value;
		buffer[position + 1] = (byte) (value >> 8);
		position += 2;
	}

	/** The low 24 bits, in three bytes. */
	public void writeUInt24(final int value) {
		reserve(3);
		buffer[position] = (byte) value;
		buffer[position + 1] = (byte) (value >> 8);
		buffer[position + 2] = (byte) (value >> 16);
		position += 3;
	}

	public void writeInt(final int value) {
		reserve(4);
		putInt(buffer, position, value);
		position += 4;
	}

	public void writeLong(final long value) {
		reserve(8);
		putLong(buffer, position, value);
		position += 8;
	}

	/** The eight bytes of the IEEE bit pattern, NaN payloads kept. */
	public void writeRawDouble(final double value) {
		writeLong(Double.doubleToRawLongBits(value));
	}

	// ---------------------------------------------------------------------------------------------
	// Variable-length numbers: seven bits a byte, low group first, the top bit set on every byte
	// but the last. An int is taken as unsigned, so a negative one takes five bytes.
	// ---------------------------------------------------------------------------------------------

	public void writeVarInt(final int value) {
		int v = value;
		// The exact size is reserved first, so the loop below writes straight into the array.
		reserve(getLengthSize(value));
		// For example 300 is written as 0xAC, 0x02: the low seven bits with the top bit set, then
		// 300 >>> 7 = 2.
		while ((v & ~0x7F) != 0) {
			buffer[position++] = (byte) (v | 0x80);
			// The unsigned shift makes a negative value end after five bytes instead of looping
			// forever.
			v >>>= 7;
		}
		buffer[position++] = (byte) v;
	}

	public void writePackedLong(final long value) {
		long v = value;
		int size = 1;
		// Counted as getLengthSize does, but over 64 bits, so a negative long takes ten bytes.
		for (long w = value >>> 7; w != 0; w >>>= 7) {
			size++;
		}
		reserve(size);
		while ((v & ~0x7FL) != 0) {
			buffer[position++] = (byte) (v | 0x80);
			v >>>= 7;
		}
		buffer[position++] = (byte) v;
	}

	/** Returns the number of bytes {@link #writeVarInt(int)} writes for the value. */
	public static int getLengthSize(final int value) {
		// 0 to 127 take one byte, 128 to 16383 two, and any negative int five.
		int size = 1;
		for (int v = value >>> 7; v != 0; v >>>= 7) {
			size++;
		}
		return size;
	}

	// ---------------------------------------------------------------------------------------------
	// Byte runs, strings and arrays
	// ---------------------------------------------------------------------------------------------

	/** Raw bytes, with no length. */
	public void write(final byte[] bytes, final int offset, final int length) {
		reserve(length);
		System.arraycopy(bytes, offset, buffer, position, length);
		position += length;
	}

	/** A var int length followed by the bytes. */
	public void writeBytes(final byte[] bytes) {
		writeVarInt(bytes.length);
		write(bytes, 0, bytes.length);
	}

	/**
	 * A string as a tagged value: 0 for null; otherwise 0x80 + n for up to 62 UTF bytes, or 0xBF
	 * and a var int n for more, followed by the n bytes.
	 */
	public void writeString(final String s) {
		if (s == null) {
			writeByte(0);
			return;
		}
		// utfLength and encodeUtf must count each char the same way, or the length written will
		// not match the bytes.
		final char[] chars = s.toCharArray();
		final int len = utfLength(chars);
		// A length below 63 fits the low six bits (at most 0xBE), so 0xBF never clashes with it.
		// "ab" is 0x82, 'a', 'b'; "" is 0x80, which differs from null's 0.
		if (len < 63) {
			writeByte(0x80 | len);
		}
		else {
			writeByte(0xBF);
			writeVarInt(len);
		}
		// encodeUtf does no bounds checks, so the room for the bytes must be reserved here.
		reserve(len);
		position = encodeUtf(buffer, position, chars);
	}

	/** An int count, then the strings; null is written as an empty array. */
	public void writeStrings(final String[] strings) {
		// Null and an empty array give the same bytes, so a reader cannot tell them apart.
		final int n = (strings == null) ? 0 : strings.length;
		writeInt(n);
		for (int i = 0; i < n; i++) {
			writeString(strings[i]);
		}
	}

	/** An int count, then the ints; null is written as an empty array. */
	public void writeInts(final int[] values) {
		final int n = (values == null) ? 0 : values.length;
		writeInt(n);
		for (int i = 0; i < n; i++) {
			writeInt(values[i]);
		}
	}

	/** An int count, then the longs; null is written as an empty array. */
	public void writeLongs(final long[] values) {
		final int n = (values == null) ? 0 : values.length;
		writeInt(n);
		for (int i = 0; i < n; i++) {
			writeLong(values[i]);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Static helpers
	// ---------------------------------------------------------------------------------------------

	public static void putInt(final byte[] bytes, final int offset, final int value) {
		// Writes directly, with no growth or bounds check, so the caller must provide four bytes
		// from the offset.
		bytes[offset] = (byte) value;
		bytes[offset + 1] = (byte) (value >> 8);
		bytes[offset + 2] = (byte) (value >> 16);
		bytes[offset + 3] = (byte) (value >> 24);
	}

	public static void putLong(final byte[] bytes, final int offset, final long value) {
		// The low int comes first, which keeps the whole long little-endian.
		putInt(bytes, offset, (int) value);
		putInt(bytes, offset + 4, (int) (value >> 32));
	}

	/**
	 * Returns the UTF length of the chars: one byte below 0x80, two below 0x800, else three. A
	 * supplementary character is a surrogate pair and takes three bytes for each half.
	 */
	public static int utfLength(final char[] chars) {
		int len = 0;
		for (final char c : chars) {
			// '\0' counts as one zero byte, and each surrogate counts as three bytes, so a pair
			// takes six.
			len += (c < 0x80) ? 1 : (c < 0x800) ? 2 : 3;
		}
		return len;
	}

	/**
	 * Encodes the chars at the offset, as {@link #utfLength(char[])} counts them.
	 *
	 * @return the offset after the last byte written.
	 */
	public static int encodeUtf(final byte[] bytes, final int offset, final char[] chars) {
		int p = offset;
		for (final char c : chars) {
			if (c < 0x80) {
				bytes[p++] = (byte) c;
			}
			else if (c < 0x800) {
				bytes[p++] = (byte) (0xC0 | (c >> 6));
				bytes[p++] = (byte) (0x80 | (c & 0x3F));
			}
			else {
				// A char is at most 0xFFFF, so c >> 12 is at most 0xF and fits beside the 0xE0
				// lead bits.
				bytes[p++] = (byte) (0xE0 | (c >> 12));
				bytes[p++] = (byte) (0x80 | ((c >> 6) & 0x3F));
				bytes[p++] = (byte) (0x80 | (c & 0x3F));
			}
		}
		return p;
	}
}
