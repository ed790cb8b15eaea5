/*
 * Round-trips values of many kinds through ExtByteWriter and ValueUtil.readValue and checks
 * skipping over them. It also checks equality, hashes and ordering across signed, unsigned,
 * floating and big-integer kinds of one number.
 */
package com.fenvedex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The kinds that ValuesTest does not sample: unsigned numbers, enums, types, content with keys,
 * days and times of day.
 */
class ScalarValuesTest {

	@Test
	void otherKindsReadBackEqualAndAreSkippedWhole() {
		long noon = 12 * 3600000L;
		Value[] values = { UnsignedByteValue.of(200), UnsignedIntValue.of(0xFFFFFFFFL), UnsignedLongValue.of(-1L),
				UnsignedLongValue.of(70000), new EnumIndexValue(3, 7), new EnumIndexValue(300, 7),
				new EnumIndexValue(1 << 20, 1000), new EnumLargeValue(3, 70000), new EnumNameValue(5, "RED"),
				IntValue.of(42), new LongRefValue(1L << 40), CharValue.of(200), ShortValue.of(-300),
				new KeyDataValue(null, new byte[] { 9, 1, 2 }), new KeyDataValue(null, new byte[100]),
				new KeyDataValue(NullValue.INSTANCE, new byte[] { 5, 0 }),
				new KeyDataValue(NullValue.INSTANCE, new byte[] { 5, 1 }),
				new KeyDataValue(new RefValue(3, LongValue.of(9)), new byte[] { 1 }),
				DateValue.ofUtc(20000 * 86400000L + noon), DateValue.ofLocal(noon + 10), DateValue.ofLocal(noon + 1),
				new DateValue(-1L, 500000000) };
		// For each value the read copy must equal it with the same hash, reading must stop exactly
		// at the end of the bytes, and skipping one value from position 0 must land there too.
		for (Value value : values) {
			ExtByteWriter writer = new ExtByteWriter();
			value.writeTo(writer);
			byte[] bytes = writer.toByteArray();
			ByteReader reader = new ByteReader(bytes);
			Value copy = ValueUtil.readValue(reader);
			assertEquals(value, copy, () -> value + " " + Arrays.toString(bytes));
			assertEquals(value.hashCode(), copy.hashCode(), value::toString);
			assertEquals(bytes.length, reader.getPosition(), () -> "read " + value);
			reader.setPosition(0);
			ValueUtil.skipRepeated(reader, 1);
			assertEquals(bytes.length, reader.getPosition(), () -> "skip " + value);
		}
		// a day ignores the time of day, a time of day ignores the day
		assertEquals(DateValue.ofUtc(3 * 86400000L + 5), DateValue.ofUtc(4 * 86400000L - 5));
		// The UTC pair above both lie on day 3, since 4 × 86400000 - 5 ms is 5 ms before day 4;
		// this pair shares noon nine days apart.
		assertEquals(DateValue.ofLocal(noon), DateValue.ofLocal(9 * 86400000L + noon));
	}

	@Test
	void integralKindsOrderByValueWithUnsignedAboveTheSignedRange() {
		Value maxUnsigned = UnsignedLongValue.of(-1L); // 2^64 - 1
		assertTrue(maxUnsigned.compareTo(LongValue.of(Long.MAX_VALUE)) > 0);
		assertTrue(LongValue.of(-1).compareTo(maxUnsigned) < 0);
		assertTrue(maxUnsigned.compareTo(UnsignedLongValue.of(Long.MIN_VALUE)) > 0); // 2^63
		Value big = BigIntegerValue.of(BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE));
		// 2^64 - 1 as a BigInteger equals the unsigned maximum both ways round, with equal hashes.
		assertEquals(big, maxUnsigned);
		assertEquals(maxUnsigned, big);
		assertEquals(big.hashCode(), maxUnsigned.hashCode());
		// unsigned and signed kinds of one number are equal
		Value[] twoHundred = { UnsignedByteValue.of(200), UnsignedIntValue.of(200), ShortValue.of(200),
				CharValue.of(200), IntegerValue.of(200), FloatValue.of(200f), BigIntegerValue.of(200) };
		// Every pair of the seven kinds, including each with itself, must be equal with equal
		// hashes.
		for (Value a : twoHundred)
			for (Value b : twoHundred) {
				assertEquals(a, b);
				assertEquals(a.hashCode(), b.hashCode(), a + " " + b);
			}
		// -56 has the same bit pattern as 200 in a byte, yet orders below it by value.
		assertTrue(ByteValue.of(-56).compareTo(UnsignedByteValue.of(200)) < 0);
	}
}
