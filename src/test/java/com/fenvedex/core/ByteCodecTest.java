/*
 * Writes values with ExtByteWriter and reads them back in the same order with ByteReader, checking
 * the values and, where the layout matters, the exact bytes and sizes. The tests cover fixed-width
 * little-endian numbers, var ints at their size steps, tagged strings, patched length headers and
 * buffer growth.
 */
package com.fenvedex.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * What ByteWriter writes, ByteReader reads back.
 */
class ByteCodecTest {

	@Test
	void fixedWidthValuesRoundTripLittleEndian() {
		ExtByteWriter w = new ExtByteWriter();
		w.writeInt(0x12345678);
		w.writeByte(-5);
		w.writeBoolean(true);
		w.writeShort(-2);
		w.writeUInt24(0xFEDCBA);
		w.writeInt(Integer.MIN_VALUE);
		w.writeLong(0x0102030405060708L);
		w.writeRawDouble(-1.5);
		byte[] bytes = w.toByteArray();

		// low byte first
		assertArrayEquals(new byte[] { 0x78, 0x56, 0x34, 0x12 }, Arrays.copyOf(bytes, 4));

		// The layout is int at 0-3, byte at 4, boolean at 5, short at 6-7 and the 24-bit value at
		// 8-10. readUShort gives -2 back as 0xFFFE, and readUInt must take exactly those three
		// bytes for the next readInt and remaining()==0 to hold.
		ByteReader r = new ByteReader(bytes);
		assertEquals(0x12345678, r.readInt());
		assertEquals(-5, r.readByte());
		assertEquals(true, r.readBoolean());
		assertEquals(0xFFFE, r.readUShort());
		assertEquals(0xFEDCBA, r.readUInt());
		assertEquals(Integer.MIN_VALUE, r.readInt());
		assertEquals(0x0102030405060708L, r.readLong());
		assertEquals(-1.5, r.readDouble());
		assertEquals(0, r.remaining());
		assertEquals(0x12345678, ByteReader.getInt(bytes, 0));
		assertEquals(-2, ByteReader.getShort(bytes, 6));
		// getInt24 sign-extends: the top byte 0xFE has its high bit set, so 0xFEDCBA comes back as
		// 0xFFFEDCBA, while getShort at offset 6 gives the signed -2.
		assertEquals(0xFFFEDCBA, ByteReader.getInt24(bytes, 8));
	}

	@Test
	void varIntsRoundTripAtTheirSizeBoundaries() {
		int[] ints = { 0, 127, 128, 16383, 16384, (1 << 21) - 1, 1 << 21, (1 << 28) - 1, 1 << 28,
				Integer.MAX_VALUE, -1 };
		// Each var int byte carries 7 bits, so 127 takes one byte, 128 and 16383 take two, and
		// 16384 takes three; -1 counts as a full 32-bit value and takes five.
		int[] sizes = { 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 5 };
		long[] longs = { 0, 127, 128, 1L << 35, Long.MAX_VALUE, -1 };
		ExtByteWriter w = new ExtByteWriter(1);
		for (int i = 0; i < ints.length; i++) {
			int before = w.getLength();
			w.writeVarInt(ints[i]);
			assertEquals(sizes[i], w.getLength() - before, "size of " + ints[i]);
			assertEquals(sizes[i], ByteWriter.getLengthSize(ints[i]));
		}
		for (long v : longs) {
			w.writePackedLong(v);
		}
		ByteReader r = new ByteReader(w.toByteArray());
		for (int v : ints) {
			assertEquals(v, r.readVarInt());
		}
		r.skip(); // 0
		for (int i = 1; i < longs.length; i++) {
			assertEquals(longs[i], r.readPackedLong());
		}
		assertEquals(0, r.remaining());
	}

	@Test
	void stringsRoundTripWithTheirLengthTags() {
		String shortText = "a\u00e9\u20ac\ud83d\ude00"; // 1 + 2 + 3 + 3 + 3 UTF bytes
		String longText = "x".repeat(62) + "\u00e9";    // 64 UTF bytes: 0xBF and a var int
		ExtByteWriter w = new ExtByteWriter();
		w.writeString(shortText);
		w.writeString(longText);
		w.writeString(null);
		w.writeString("");
		w.writeStrings(new String[] { "k", null });
		byte[] bytes = w.toByteArray();

		// The first tag is 0x80 plus the 12-byte length, so the second string's tag sits at index
		// 13; its 64 bytes do not fit in the tag, which gives 0xBF.
		assertEquals(0x80 + 12, bytes[0] & 0xFF);
		assertEquals(0xBF, bytes[13] & 0xFF);
		ByteReader r = new ByteReader(bytes);
		assertEquals(shortText, r.readString());
		assertEquals(longText, r.readString());
		assertNull(r.readString());
		assertEquals("", r.readString());
		assertArrayEquals(new String[] { "k", null }, r.readStrings());
		assertEquals(shortText, ByteReader.decodeUtf(utf(shortText), 0, 12));
	}

	@Test
	void lengthHeadersAreReadBackByReadLength() {
		for (int size : new int[] { 0, 60, 61, 200, 20000 }) {
			ExtByteWriter w = new ExtByteWriter(4);
			w.writeByte(0); // header placeholder
			for (int i = 0; i < size; i++) {
				w.writeByte(i);
			}
			// writeLengthHeader(0) replaces the placeholder at 0 with a header for the bytes after
			// it; for 200 and 20000 the header needs more than one byte, and remaining()==size
			// plus the last-byte check show the content still follows it intact.
			w.writeLengthHeader(0);
			ByteReader r = new ByteReader(w.toByteArray());
			assertEquals(size, r.readLength(r.readUByte()), "size " + size);
			assertEquals(size, r.remaining());
			if (size > 0) {
				assertEquals((byte) (size - 1), r.readBytes(size)[size - 1]);
			}
		}
	}

	@Test
	void extByteWriterGrowthKeepsTheContent() {
		ExtByteWriter w = new ExtByteWriter(2);
		for (int i = 0; i < 1000; i++) {
			w.writeInt(i);
		}
		ByteReader r = new ByteReader(w.toByteArray());
		for (int i = 0; i < 1000; i++) {
			assertEquals(i, r.readInt());
		}
	}

	private static byte[] utf(String s) {
		char[] chars = s.toCharArray();
		byte[] bytes = new byte[ByteWriter.utfLength(chars)];
		ByteWriter.encodeUtf(bytes, 0, chars);
		return bytes;
	}
}
