package com.fenvedex.core;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * An immutable value of the database: a key, a field value or a part of one.
 * <p>
 * A value writes itself as a tag byte followed by a body ({@link #writeTo(ByteWriter)}), and
 * {@link ValueUtil#readValue(ByteReader)} reads it back. Values of every kind are ordered against
 * each other: a kind with a higher type code sorts below one with a lower code (null 0 first,
 * then booleans, numbers, strings, dates, references ... up to {@link MaxValue}); a value facing
 * a kind with a lower code lets that kind decide and negates its answer. Two values are equal
 * when they compare as 0, and equal values hash alike: a whole number of any kind hashes as
 * {@link LongHashing#hashCode(long)}.
 */
public abstract class Value implements Comparable<Object> {

	/**
	 * The tags with a fixed body size: group g lists the tags whose body is g bytes long
	 * (ValueUtil skips them by this table).
	 */
	public static final int[][] typeGroups = {
		// 0: null, booleans and the zero of each kind, NaNs, MAX
		{ 0, 1, 2, 3, 5, 7, 13, 16, 19, 24, 29, 35, 41, 48, 52, 53, 57, 58, 106 },
		// 1: one-byte numbers, one-byte decimals, special values
		{ 4, 6, 8, 14, 17, 20, 25, 30, 36, 42, 49, 54, 59, 60, 61, 103, 105, 107 },
		// 2: two-byte numbers, decimals and days, small enum indexes
		{ 9, 15, 18, 21, 26, 31, 37, 43, 50, 55, 62, 63, 64, 73, 84, 104 },
		// 3: three-byte numbers and decimals, time of day, enum indexes
		{ 22, 27, 32, 38, 44, 65, 66, 67, 81, 85 },
		// 4: four-byte numbers and decimals, floats, days and seconds; byte owner + 24-bit id
		{ 23, 28, 33, 39, 45, 51, 68, 69, 70, 74, 75, 90, 94 },
		// 5: references with a short owner and a 24-bit id, or a byte owner and an int id
		{ 91, 92, 95, 96 },
		// 6: six-byte times; short owner + int id
		{ 77, 93, 97 },
		// 7
		{},
		// 8: longs, doubles, times, resolved ids
		{ 34, 40, 56, 76, 78, 79, 80, 108 },
		// 9: byte owner + long id
		{ 98 },
		// 10: short owner + long id
		{ 99 },
		// 11
		{},
		// 12: seconds and nanoseconds
		{ 82 },
	};

	/**
	 * Writes a tag and a number that selects it: the tag and one byte when the number fits in
	 * one, else tag + 1 and two bytes (readers of the tag pair take the byte or the short).
	 */
	public static void writeTagged(final int number, final int tag, final ByteWriter out) {
		// Numbers 0..255 take the tag and one byte. For example, 300 writes tag + 1 followed by a
		// short. A negative number fails the mask and also takes the short form.
		if ((number & ~0xFF) == 0) {
			out.writeByte(tag);
			out.writeByte(number);
		}
		else {
			out.writeByte(tag + 1);
			out.writeShort(number);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// What each kind defines
	// ---------------------------------------------------------------------------------------------

	/** The kind's code; it places the kind in the order of all values (higher sorts first). */
	public abstract int getTypeCode();

	/** Writes the tag and the body that ValueUtil.readValue reads back. */
	public abstract void writeTo(ByteWriter out);

	/** Orders this value against any other value (see the class comment). */
	@Override
	public abstract int compareTo(Object other);

	/** A hash that agrees with value equality (compareTo == 0), also across kinds. */
	@Override
	public abstract int hashCode();

	// ---------------------------------------------------------------------------------------------
	// Equality, text and inspection
	// ---------------------------------------------------------------------------------------------

	/** Value equality: both compare as 0, whatever their kinds (3 equals 3.0). */
	@Override
	public boolean equals(final Object obj) {
		// Equality follows compareTo across kinds. Every kind's hashCode must therefore agree for
		// equal values; for example, 3.0 must hash as 3.
		return this == obj || (obj instanceof Value && compareTo(obj) == 0);
	}

	/** The Java object the value stands for; a value with no plain Java form returns itself. */
	public Object toObject() {
		return this;
	}

	/** The Java object, with arrays of values as (nested) Object arrays. */
	public Object toObjectArray() {
		return toObject();
	}

	/** The value as text, as string functions see it. */
	public String asString() {
		return toString();
	}

	@Override
	public String toString() {
		final Object obj = toObject();
		// Checks for obj == this because the default toObject returns this. String.valueOf(this)
		// would call toString again and recurse.
		return (obj == this) ? getClass().getSimpleName() : String.valueOf(obj);
	}

	/** A describe node of the value; kinds with parts add them as children. */
	public DescNode toDebugNode() {
		return new DescNode(getClass().getSimpleName(), toString());
	}

	/** An estimate of the memory the value takes, in bytes. */
	public int byteSize() {
		return 20;
	}

	// ---------------------------------------------------------------------------------------------
	// Kind checks
	// ---------------------------------------------------------------------------------------------

	/** True only for the null value. */
	public boolean isNull() {
		return false;
	}

	/** True for a key that only marks the lowest bound of a B-tree level; no value of this layer. */
	public boolean isMinimum() {
		return false;
	}

	public boolean isNumeric() {
		return false;
	}

	public boolean isStringValue() {
		return false;
	}

	/** True for values made of parts (arrays, references), which have a remainder. */
	public boolean isComposite() {
		return false;
	}

	// ---------------------------------------------------------------------------------------------
	// Numbers: an integral kind defines longValue (and isNumeric); the other conversions follow
	// from it. A value that is no number throws.
	// ---------------------------------------------------------------------------------------------

	public long longValue() {
		// A numeric kind that does not override longValue makes every derived conversion below
		// throw as well.
		throw new InternalException("Not a number: " + this);
	}

	public int intValue() {
		// The cast keeps the low 32 bits: a long of 2^32 + 5 gives 5.
		return (int) longValue();
	}

	public float toFloat() {
		return (float) toDouble();
	}

	public double toDouble() {
		// A long beyond 2^53 may lose precision as a double.
		return longValue();
	}

	public BigInteger toBigInteger2() {
		return BigInteger.valueOf(longValue());
	}

	public BigDecimal toBigDecimal() {
		return BigDecimal.valueOf(longValue());
	}

	public boolean isNonZero() {
		return longValue() != 0L;
	}

	/** The sum; an operand that cannot be added leaves this value unchanged. */
	public Value add(final Value val) {
		return this;
	}

	/** The quotient, as a double (for an average). */
	public Value divide(final long denom) {
		// A zero denom gives an infinite or NaN double, not an exception.
		return DoubleValue.of(toDouble() / denom);
	}

	/**
	 * Compares as Java compares numbers (a double against a long as doubles), where compareTo
	 * compares exactly; other values compare as compareTo does.
	 */
	public int compareNumeric(final Object other) {
		return compareTo(other);
	}

	// ---------------------------------------------------------------------------------------------
	// Keys
	// ---------------------------------------------------------------------------------------------

	/**
	 * Compares this value with the encoded value at the reader and moves past it. A null there
	 * gives Integer.MIN_VALUE when the flag is set.
	 */
	public int compareSerialized(final ByteReader reader, final boolean flag) {
		final Value val = ValueUtil.readValue(reader);
		if (flag && val.isNull()) {
			// Integer.MIN_VALUE stands apart from ordinary results. Negating it gives
			// Integer.MIN_VALUE again, so callers must not negate this result.
			return Integer.MIN_VALUE;
		}
		return compareTo(val);
	}

	/** Tests the encoded value at the reader against this pattern (BoolValue), moving past it. */
	public Value matchSerialized(final ByteReader reader) {
		return ValueUtil.readValue(reader).startsWithValue(this);
	}

	/** Whether this value starts with the given one (BoolValue); only strings have prefixes. */
	public Value startsWithValue(final Value prefix) {
		return BoolValue.FALSE;
	}

	/** A shorter key that still sorts between the given one and this; by default this value. */
	public Value truncatedPrefix(final Value lower) {
		return this;
	}

	/** The part of a composite key that tells it from the given one; by default all of it. */
	public Value remainder(final Value other) {
		return this;
	}

	/** The value a register resolves to: a reference gives its type id, other values themselves. */
	public Value simplify() {
		return this;
	}

	/** A run of the elements of an array; a single value is its own only element. */
	public Value subArray(final int start, final int length) {
		return this;
	}

	/** An array of this value followed by the element, or by the elements of an array. */
	public Value append2(final Value elementOrArray) {
		return new ValueArray(new Value[] { this }).append2(elementOrArray);
	}

	/** Joins the parts of a composite key: the first part alone, then an array of the parts. */
	public static Value merge(final Value left, final Value right) {
		// A null left starts a key: merge(null, a) is a, and merge(a, b) is the array [a, b].
		return (left == null) ? right : left.append2(right);
	}
}
