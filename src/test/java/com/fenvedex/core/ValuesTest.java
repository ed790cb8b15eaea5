package com.fenvedex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Values survive their byte encoding, and keys order the same encoded and decoded.
 */
class ValuesTest {

	/**
	 * 40 repeats of 3 chars, at 1 + 2 + 3 bytes each in UTF-8, give 120 chars in 240 bytes, well
	 * past the one-byte length limit.
	 */
	static final String LONG_TEXT = "x\u00e9\u4e2d".repeat(40);

	/** One or more values of every kind and of every encoding of a kind. */
	static List<Value> samples() {
		List<Value> list = new ArrayList<>();
		// strings: empty, short, at the one-byte length limit, long with 2- and 3-byte chars
		for (String s : new String[] { "", "abc", "a".repeat(62), "a".repeat(63), LONG_TEXT })
			list.add(StringValue.of(s));
		// doubles: zero, byte, short, full, NaN, infinities
		for (double d : new double[] { 0.0, 5.0, -128.0, 300.0, -32768.0, 2.5, 70000.0, 1e300,
				Double.NaN, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY })
			list.add(DoubleValue.of(d));
		// decimals: short forms (1-4 bytes, scale 0-2) and the long form (tag 71)
		for (String s : new String[] { "0", "1.5", "-12.34", "99999.99", "-0.001", "1E+5",
				"123456789012345678901234567890.123456", "-98765432109876543210" })
			list.add(NumberConverter.of(new BigDecimal(s)));
		// -4294967296 is -2^32, whose low 32-bit word is zero.
		list.add(NumberConverter.of(-4294967296.0));
		// references: byte and short owners, int and long ids, wide owner or other key (tag 100)
		list.add(new RefValue(7, IntegerValue.of(5)));
		list.add(new RefValue(300, IntegerValue.of(-5)));
		list.add(new RefValue(7, LongValue.of(1L << 40)));
		list.add(new RefValue(300, LongValue.of(70000)));
		// 1 << 20 is too wide for the byte and short owner forms.
		list.add(new RefValue(1 << 20, LongValue.of(3)));
		list.add(new RefValue(9, StringValue.of("key")));
		// pairs and arrays (short and long length forms)
		list.add(new PairValue(StringValue.of("pub"), IntegerValue.of(1)));
		list.add(new PairValue2(StringValue.of("k"), LongValue.of(2)));
		list.add(new ValueArray(IntegerValue.of(1), StringValue.of("a")));
		list.add(new ValueArray(new Object[] { 1, 2, 3, 4, 5, 6, 7 }));
		// small ints, sentinels
		for (int i : new int[] { 0, 5, 255, 256, 65535 })
			list.add(SmallInt.valueOf(i));
		list.add(SpecialValue.NULL_ELEMENT);
		list.add(SpecialValue.EMPTY_COLLECTION);
		list.add(SpecialValue.FALLOUT);
		list.add(MaxValue.INSTANCE);
		list.add(NullValue.INSTANCE);
		// enums, content with and without a key
		list.add(new EnumIndexValue(3, 4));
		list.add(new EnumIndexValue(300, 4));
		list.add(new EnumIndexValue(3, 300));
		list.add(new EnumLargeValue(70000, 1000));
		list.add(new EnumNameValue(3, "RED"));
		list.add(new KeyDataValue(null, new byte[] { 7, 1, 2 }));
		list.add(new KeyDataValue(NullValue.INSTANCE, new byte[] { 5, 0 }));
		list.add(new KeyDataValue(NullValue.INSTANCE, new byte[] { 5, 1, 2 }));
		list.add(new KeyDataValue(StringValue.of("id"), new byte[] { 5, 1, 2 }));
		// Java objects: booleans, integral kinds, float, big integer, dates
		for (Object o : new Object[] { true, false, (byte) -3, 'q', (short) -300, 0, 100, -70000,
				Integer.MIN_VALUE, 0L, 1L << 40, Long.MIN_VALUE, 1.5f, -0.25f, Float.NaN,
				new BigInteger("-123456789012345678901234567890"), new Date(1234567890123L),
				LocalDate.of(2020, 2, 29), LocalTime.of(13, 14, 15), LocalDateTime.of(2001, 2, 3, 4, 5, 6),
				Instant.ofEpochSecond(1000, 500) })
			list.add(ValueUtil.toValue(o));
		return list;
	}

	static byte[] encode(Value value) {
		ExtByteWriter writer = new ExtByteWriter();
		value.writeTo(writer);
		return writer.toByteArray();
	}

	@Test
	void everyValueReadsBackEqualAndIsSkippedWhole() {
		for (Value value : samples()) {
			byte[] bytes = encode(value);
			ByteReader reader = new ByteReader(bytes);
			Value copy = ValueUtil.readValue(reader);
			// The message is built only when the assertion fails.
			assertEquals(value, copy, () -> value + " " + Arrays.toString(bytes));
			assertEquals(value.toString(), copy.toString());
			assertEquals(bytes.length, reader.getPosition(), () -> "read " + value);

			// Skipping must pass exactly the bytes that reading consumed, or the values after it
			// would be misread.
			reader.setPosition(0);
			ValueUtil.skipRepeated(reader, 1);
			assertEquals(bytes.length, reader.getPosition(), () -> "skip " + value);
		}
	}

	@Test
	void decimalsKeepSignScaleAndMagnitude() {
		for (String s : new String[] { "-12.34", "1E+5", "-98765432109876543210", "0.001" }) {
			Value copy = ValueUtil.readValue(new ByteReader(encode(NumberConverter.of(new BigDecimal(s)))));
			assertEquals(new BigDecimal(s), copy.toBigDecimal());
		}
		// a negative number whose low word is zero (negation carries)
		assertEquals(new BigDecimal("-4294967296"), NumberConverter.of(-4294967296.0).toBigDecimal());
		assertEquals("-4294967296", NumberConverter.of(new BigDecimal("-4294967296")).toString());
		assertEquals(new BigDecimal("-0.125"), NumberConverter.of(-0.125).toBigDecimal());
		// trailing zeros do not count
		assertEquals(0, NumberConverter.of(new BigDecimal("12.50")).compareTo(NumberConverter.of(12.5)));
	}

	@Test
	void equalNumbersOfDifferentKindsAreEqualAndHashAlike() {
		// Equal numbers must also hash alike, so values of different kinds stay interchangeable in
		// hash-based collections.
		Value[] threes = { IntegerValue.of(3), LongValue.of(3), DoubleValue.of(3.0),
				NumberConverter.of(new BigDecimal("3.00")), SmallInt.valueOf(3) };
		for (Value a : threes)
			for (Value b : threes) {
				assertEquals(a, b);
				assertEquals(a.hashCode(), b.hashCode(), a + " " + b);
			}
	}

	/** Keys the index code compares, in ascending order. */
	static List<Value> orderedKeys() {
		List<Value> keys = new ArrayList<>();
		keys.add(NullValue.INSTANCE);
		keys.add(BoolValue.FALSE);
		keys.add(BoolValue.TRUE);
		keys.add(DoubleValue.of(Double.NEGATIVE_INFINITY));
		keys.add(DoubleValue.of(-1e10));
		keys.add(NumberConverter.of(new BigDecimal("-5.5")));
		keys.add(IntegerValue.of(-5));
		keys.add(FloatValue.of(-2.5f));
		keys.add(DoubleValue.of(0.0));
		keys.add(NumberConverter.of(new BigDecimal("0.5")));
		keys.add(FloatValue.of(0.75f));
		keys.add(LongValue.of(1));
		keys.add(DoubleValue.of(2.5));
		keys.add(IntegerValue.of(300));
		keys.add(DoubleValue.of(1e10));
		keys.add(DoubleValue.of(Double.POSITIVE_INFINITY));
		keys.add(StringValue.of(""));
		keys.add(StringValue.of("ab"));
		keys.add(StringValue.of("abc"));
		keys.add(StringValue.of("b"));
		keys.add(StringValue.of(LONG_TEXT));
		keys.add(new RefValue(9, IntegerValue.of(1)));
		keys.add(new RefValue(3, IntegerValue.of(2)));
		keys.add(new RefValue(3, LongValue.of(1L << 40)));
		keys.add(SpecialValue.NULL_ELEMENT);
		keys.add(SpecialValue.FALLOUT);
		keys.add(MaxValue.INSTANCE);
		return keys;
	}

	@Test
	void keysOrderTheSameEncodedAsDecoded() {
		List<Value> keys = orderedKeys();
		for (int i = 0; i < keys.size(); i++) {
			for (int j = 0; j < keys.size(); j++) {
				Value a = keys.get(i), b = keys.get(j);
				// The expected sign comes only from the positions in orderedKeys.
				int expected = Integer.signum(Integer.compare(i, j));
				assertEquals(expected, Integer.signum(a.compareTo(b)), a + " vs " + b);
				// a null on the encoded side depends on the caller's flag; a reference meets other
				// stored kinds only as a bare key (below)
				if (b.isNull() || (a instanceof RefValue && !(b instanceof RefValue)))
					continue;
				byte[] bytes = encode(b);
				ByteReader reader = new ByteReader(bytes);
				// The decoded key is compared against the encoded one, and the comparison must
				// consume the whole encoding.
				assertEquals(expected, Integer.signum(a.compareSerialized(reader, false)), a + " vs encoded " + b);
				assertEquals(bytes.length, reader.getPosition());
			}
		}
	}

	@Test
	void referenceComparesWithAStoredBareKeyByItsKey() {
		Value ref = new RefValue(3, IntegerValue.of(2));
		// The reference compares by its key alone: 2 equals a stored 2.
		assertEquals(0, ref.compareSerialized(new ByteReader(encode(IntegerValue.of(2))), false));
		// 2 against 7 gives -1.
		assertEquals(-1, ref.compareSerialized(new ByteReader(encode(IntegerValue.of(7))), false));
		// With the flag set, a stored null yields Integer.MIN_VALUE rather than a plain sign.
		assertEquals(Integer.MIN_VALUE, ref.compareSerialized(new ByteReader(encode(NullValue.INSTANCE)), true));
	}

	@Test
	void sentinelsSortWhereTheIndexExpectsThem() {
		Value key = StringValue.of("k");
		Value next = StringValue.of("l");
		// an exclusive start (key, MAX) passes every entry of the key and stops before the next
		Value afterKey = new PairValue2(key, MaxValue.INSTANCE);
		// MAX in the second slot sorts after every second value of the same key, even
		// Long.MAX_VALUE and long text.
		assertTrue(afterKey.compareTo(new PairValue2(key, LongValue.of(Long.MAX_VALUE))) > 0);
		assertTrue(afterKey.compareTo(new PairValue2(key, StringValue.of(LONG_TEXT))) > 0);
		assertTrue(afterKey.compareTo(key) > 0);
		// The first slot decides first, so any pair of the next key sorts after, even one with
		// null second.
		assertTrue(afterKey.compareTo(new PairValue2(next, NullValue.INSTANCE)) < 0);
		assertTrue(afterKey.compareTo(next) < 0);
		// MAX tops every kind, also arrays and pairs; null is below every kind
		for (Value v : samples()) {
			if (v != MaxValue.INSTANCE) {
				assertTrue(MaxValue.INSTANCE.compareTo(v) > 0, v::toString);
				assertTrue(v.compareTo(MaxValue.INSTANCE) < 0, v::toString);
			}
			if (!v.isNull() && !(v instanceof KeyDataValue)) { // content orders by its key, maybe null
				assertTrue(NullValue.INSTANCE.compareTo(v) < 0, v::toString);
				assertTrue(v.compareTo(NullValue.INSTANCE) > 0, v::toString);
			}
		}
		// a page row [page, level, key] sorts just before the page's [page, MAX, child] link
		Value row = new ValueArray(IntegerValue.of(4), IntegerValue.of(2), StringValue.of("zz"));
		Value link = new ValueArray(IntegerValue.of(4), MaxValue.INSTANCE, IntegerValue.of(9));
		Value nextPage = new ValueArray(IntegerValue.of(5), IntegerValue.of(0), NullValue.INSTANCE);
		// Rows of page 4 end with its MAX link, which still sorts before page 5.
		assertTrue(row.compareTo(link) < 0 && link.compareTo(nextPage) < 0);
		assertTrue(BoolValue.FALSE.compareTo(BoolValue.TRUE) < 0);
	}
}
