/*
 * Feeds byte buffers to a ValueReader with a null type manager and checks what readElement returns
 * for each encoding. The encodings are scalar values, a back reference into the embedded stack,
 * and a length-prefixed block holding a Java-serialized object. readerOf writes Value objects
 * through an ExtByteWriter so the bytes follow the stored format; the other tests write tags and
 * varints by hand. readVersion and the failure point list are checked on the same reader.
 */
package com.fenvedex.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * The reader of stored elements: scalar values come back as the Java objects they stand for,
 * the version header, back references to embedded objects, serialized instances and failure
 * points. Types are not needed for these, so the reader has no type manager.
 */
class ValueReaderTest {

	/**
	 * Writes every value in order into one buffer, so each readElement call must consume exactly
	 * one value.
	 */
	static ValueReader readerOf(Value... values) {
		ExtByteWriter w = new ExtByteWriter(64);
		for (Value value : values) {
			value.writeTo(w);
		}
		ValueReader r = new ValueReader((TypeManager) null, true);
		r.setBytes(w.toByteArray());
		return r;
	}

	@Test
	void scalarValuesReadBackAsTheirObjects() {
		ValueReader r = readerOf(BoolValue.TRUE, BoolValue.FALSE, NullValue.INSTANCE, IntegerValue.of(123456),
				LongValue.of(1L << 40), StringValue.of("abc"), DoubleValue.of(2.5), NumberConverter.of(new BigDecimal("12.25")));
		assertEquals(Boolean.TRUE, r.readElement());
		assertEquals(Boolean.FALSE, r.readElement());
		assertNull(r.readElement());
		assertEquals(Integer.valueOf(123456), r.readElement());
		assertEquals(Long.valueOf(1L << 40), r.readElement());
		assertEquals("abc", r.readElement());
		assertEquals(Double.valueOf(2.5), r.readElement());
		assertEquals(new BigDecimal("12.25"), r.readElement());
		// Position equal to limit shows that the eight reads consumed the whole buffer.
		assertEquals(r.getLimit(), r.getPosition());
	}

	@Test
	void versionOneIsAMarkerAloneOthersFollowIt() {
		ExtByteWriter w = new ExtByteWriter(16);
		// A marker byte of 0 gives version 1 with nothing after it; a marker of 1 is followed by
		// the version as a packed long, here 300.
		w.writeByte(0);
		w.writeByte(1);
		w.writePackedLong(300);
		ValueReader r = new ValueReader((TypeManager) null);
		r.setBytes(w.toByteArray());
		assertEquals(1L, r.readVersion(r.readByte()));
		assertEquals(300L, r.readVersion(r.readByte()));
	}

	@Test
	void backReferencesIndexTheEmbeddedObjectsOnce() {
		Object first = new Object();
		Object second = new Object();
		ExtByteWriter w = new ExtByteWriter(16);
		w.writeByte(107);
		w.writeVarInt(1);
		ValueReader r = new ValueReader((TypeManager) null, true);
		r.setBytes(w.toByteArray());
		// Adding the same object twice registers it once, so index 1 after the tag selects second,
		// not the repeated first.
		r.addEmbeddedToStack(first);
		r.addEmbeddedToStack(first);
		r.addEmbeddedToStack(second);
		assertSame(second, r.readElement());
	}

	@Test
	void anElementOfNoTypeIsASerializedInstance() throws Exception {
		UUID uuid = UUID.randomUUID();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(uuid);
		}
		ExtByteWriter content = new ExtByteWriter(256);
		// The inner block is a varint 0 followed by the Java serialization stream of the UUID. The
		// outer frame is the 0xFF byte, the block length as a varint, the block, then one trailing
		// 0.
		content.writeVarInt(0);
		content.write(bytes.toByteArray(), 0, bytes.size());
		byte[] block = content.toByteArray();
		ExtByteWriter w = new ExtByteWriter(256);
		w.writeByte(0xFF);
		w.writeVarInt(block.length);
		w.write(block, 0, block.length);
		// The trailing byte reads back as a null element once the block has been consumed.
		w.writeByte(0);
		ValueReader r = new ValueReader((TypeManager) null);
		r.setBytes(w.toByteArray());
		assertEquals(uuid, r.readElement());
		// the whole block is consumed, and the outer limit restored
		assertNull(r.readElement());
		assertEquals(r.getLimit(), r.getPosition());
	}

	@Test
	void failurePointsRecordPositionsUntilCleared() {
		ValueReader r = readerOf(IntegerValue.of(5), IntegerValue.of(1000));
		assertEquals(0, r.getFailurePoints().length);
		r.readElement();
		r.addFailurePoint();
		int at = r.getPosition();
		r.readElement();
		r.addFailurePoint();
		// Each point holds the reader position when it was added: at after the first element, and
		// the end of the buffer after the second.
		assertArrayEquals(new int[] { at, r.getPosition() }, r.getFailurePoints());
		r.clearFailurePoints();
		assertEquals(0, r.getFailurePoints().length);
	}
}
