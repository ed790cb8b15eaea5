/*
 * Holds an integer in two's-complement bytes with the sign byte last, as the sign field and
 * trimBytes read it, and turns it into decimal text. toString splits the bytes into 32-bit words,
 * negates them when the value is negative, and divides repeatedly by one billion to get nine-digit
 * chunks. It then places a decimal point from getScale. The static helpers turn longs into trimmed
 * byte arrays and do word arithmetic in place on lists kept lowest word first.
 */
package com.fenvedex.core;

public abstract class ByteNumber extends Value {
	
	final byte[] bytes;
	final int sign;

	Object cache;

	public ByteNumber(final byte[] bytes) {
		this.bytes = bytes;
		sign = ByteReader.getByte(bytes, bytes.length-1) >= 0 ? 1 : -1;
	}

	@Override
	public final boolean isNumeric() {
		return true;
	}

	public final byte[] getBytes() {
		return bytes;
	}

	public int getScale() {
		return 0;
	}

	@Override
	public int hashCode() {
		final long v;
		// Values that round-trip through a long hash as that long; all others hash by their double
		// value.
		if (BigIntegerValue.of(v=longValue()).compareTo(this)==0)
			return LongHashing.hashCode(v);
		return DoubleValue.hashCode(toDouble());
	}

	@Override
	public String toString() {
		final IntArrayList words = bytesToWords(bytes);
		if (sign < 0)
			negate(words);
		final IntArrayList chunks = toDecimalWords(words);
		final StringBuilder builder = new StringBuilder(9*chunks.size()+1);
		final int[] nums = chunks.getArray();
		// Chunks come out lowest first, so printing starts from the top chunk unpadded and pads
		// each lower chunk to nine digits. With scale 2 the digits 12345 become 123.45, with scale
		// 7 they become 0.0012345, and with scale -2 they become 1234500.
		int chunk = chunks.size()-1;
		builder.append(String.valueOf(nums[chunk]));
		while (--chunk >= 0) {
			final String str = String.valueOf(nums[chunk]);
			for (int i=9-str.length(); --i >= 0; )
				builder.append('0');
			builder.append(str);
		}
		int scale = getScale();
		if (scale != 0) {
			if (scale < 0) {
				do
					builder.append('0');
				while (++scale < 0);
			} else if (scale < builder.length())
				builder.insert(builder.length()-scale, '.');
			else {
				scale -= builder.length();
				final StringBuilder sb = new StringBuilder(scale+2);
				while (scale-- > 0)
					builder.insert(0, '0');
				sb.append("0.");
				builder.insert(0, sb.toString());
			}
		}
		if (sign < 0)
			builder.insert(0, '-');
		return builder.toString();
	}

	static byte[] longToBytes(final long num) {
		final byte[] bytes = new byte[8];
		ByteWriter.putLong(bytes, 0, num);
		return trimBytes(bytes);
	}

	/**
	 * Drops high-end bytes that only repeat the sign, but keeps one when the byte before it would
	 * otherwise flip the sign. So {0x80, 0x00, 0x00} becomes {0x80, 0x00}, {0x05, 0x00, 0x00}
	 * becomes {0x05}, and all zeros keep one zero. A copy is made only when the array shrinks.
	 */
	static byte[] trimBytes(byte[] bytes) {
		int len = bytes.length;
		int b = ByteReader.getUnsignedByte(bytes, len-1);
		if (b == 0) {
			int i = len-2;
			while (i >= 0 && bytes[i] == 0)
				--i;
			if (i >= 0 && ByteReader.getByte(bytes, i) >= 0)
				len = i+1;
			else
				len = i+2;
		} else if (b == 0xff) {
			int i = len-2;
			while (i >= 0 && ByteReader.getUnsignedByte(bytes, i) == 0xff)
				--i;
			if (i >= 0 && ByteReader.getByte(bytes, i) < 0)
				len = i+1;
			else
				len = i+2;
		}
		if (len < bytes.length)
			bytes = ObjectHelper.copyOf(bytes, len);
		return bytes;
	}

	static byte[] reverseBytes(final byte[] bytes) {
		final int len = bytes.length;
		final byte[] copy = new byte[len];
		int src = len;
		for (int dest=0; dest<len; ++dest)
			copy[dest] = bytes[--src];
		return copy;
	}

	static IntArrayList bytesToWords(final byte[] bytes) {
		final IntArrayList words = new IntArrayList((bytes.length+3)/4);
		final int len = bytes.length;
		int offset = 0;
		while (offset < len) {
			// Groups four bytes per word from the low end. The last group may be shorter and is
			// read signed, so the top word carries the sign.
			switch (Math.min(4, len-offset)) {
				case 1 -> words.add(ByteReader.getByte(bytes, offset));
				case 2 -> words.add(ByteReader.getShort(bytes, offset));
				case 3 -> words.add(ByteReader.getInt24(bytes, offset));
				default -> words.add(ByteReader.getInt(bytes, offset));
			}
			offset += 4;
		}
		return words;
	}

	static IntArrayList toDecimalWords(final IntArrayList words) {
		final IntArrayList decimal = new IntArrayList(words.size()+2);
		do
			decimal.add(divideInPlace(words, 1_000_000_000));
		while (words.size() > 0);
		return decimal;
	}

	static void multiplyBy(final IntArrayList words, final int multiplier) {
		final int[] value = words.getArray();
		final int vsize = words.size();
		long carry = 0;
		int i = 0;
		long total;
		do {
			total = (value[i] & 0xFFFFFFFFL)*multiplier + carry;
			value[i] = (int)total;
			carry = total >> 32;
		} while (++i < vsize);
		// A leftover carry, or a top word whose high bit is set, adds one more word so the value
		// stays positive. words must not be empty.
		if (carry != 0L || (int)total < 0)
			words.add((int)carry);
	}

	/**
	 * Divides the unsigned multi-word value from the top word down and returns the remainder,
	 * removing the top word when it becomes zero. For the single word 1500000000 and divisor one
	 * billion, the word becomes 1 and 500000000 is returned; the next call returns 1 and empties
	 * the list.
	 */
	static int divideInPlace(final IntArrayList value, final int divisor) {
		final int[] v = value.getArray();
		final int vsize = value.size();
		long remainder = 0L;
		int i = vsize;
		while (i-- > 0) {
			final long num = (remainder << 32) | (v[i] & 0xFFFFFFFFL);
			v[i] = (int)(num / divisor);
			remainder = num % divisor;
		}
		if (v[vsize-1] == 0)
			value.pop();
		return (int)remainder;
	}

	/**
	 * Two's-complement negation: zero low words stay zero and carry on, the first nonzero word is
	 * negated and the words above it are inverted.
	 */
	static void negate(final IntArrayList words) {
		final int[] value = words.getArray();
		final int n = words.size();
		int i = 0;
		while (i < n && value[i] == 0)
			++i;
		if (i < n)
			value[i] = -value[i];
		while (++i < n)
			value[i] ^= 0xFFFFFFFF;
	}
}
