package com.fenvedex.core;

import com.fenvedex.spi.OReader;
import com.fenvedex.spi.OType;
import com.fenvedex.spi.OVisitor;
import com.fenvedex.spi.OWriter;

import java.lang.reflect.Array;
import java.math.BigDecimal;

/**
 * A system type: a class whose values are stored as single tagged values (see ValueUtil), and the
 * arrays of such a class. The id of a system type is its type code (ValueUtil.codeOf of its
 * class); the array type of a system type has the element's id - 100.
 * <p>
 * Reading converts what is stored to the type where it can (a stored int read as a long, a
 * numeric string read as a number); a value that cannot be converted, or only with a loss, adds a
 * failure point to the reader.
 */
public abstract class SysType extends OType {

	/**
	 * The array type of a system type takes the id of its element type minus this offset, so an
	 * element with code 12 gives an array type with id -88.
	 */
	static final int ARRAY_ID_OFFSET = 100;

	final int typeCode;
	final Class sysType;
	ArrayType arrayType;

	protected SysType(int typeCode, Class sysType) {
		this.typeCode = typeCode;
		this.sysType = sysType;
	}

	@Override
	public int getId() {
		return typeCode;
	}

	@Override
	public int getCode() {
		return typeCode;
	}

	@Override
	public String getName() {
		return sysType.getTypeName();
	}

	@Override
	public Class getSysType() {
		return sysType;
	}

	/**
	 * The type of the arrays of this type's class (always the same instance), or null for an
	 * array type.
	 */
	public SysType getArrayType() {
		// The array type is made on first use and kept, so every later call returns the same
		// instance.
		if (arrayType == null) {
			arrayType = new ArrayType(this);
		}
		return arrayType;
	}

	/**
	 * A scalar is stored as one tagged value, so its strict form is its element form.
	 */
	@Override
	public Object readStrictly(OReader reader) {
		return readAndAdjust(reader);
	}

	/**
	 * Writes the elements of an array of this type's class, each in its strict form (a scalar's
	 * tagged value, null as the null tag).
	 */
	@Override
	public void writeArray(Object array, OType elementType, OWriter writer) {
		Object[] elements = (Object[]) array;
		for (int i = 0; i < elements.length; i++) {
			writeStrictly(elements[i], writer);
		}
	}

	/**
	 * System values hold no references.
	 */
	@Override
	public void visitRefs(Object value, OVisitor visitor, int depth) {
	}

	@Override
	public LogNode newLogNode() {
		LogNode node = new LogNode("systemType");
		node.addAttribute("id", getId());
		node.addAttribute("name", getName());
		return node;
	}

	@Override
	public DescNode exposeContent(Object parent, OReader reader) {
		// This reads one stored value; a missing value is shown as the text "null".
		String text = String.valueOf(ValueUtil.readValue(reader));
		return new DescNode(parent, text, ExplainNodeFactory.typeNode("Type", getId()), new DescNode("Value", text));
	}

	// =========================================================================
	// Conversions

	/**
	 * Reads the next stored value (null for an element that is no value, such as a back
	 * reference).
	 */
	static Value readValue(OReader reader) {
		return ValueUtil.readValue(reader);
	}

	/**
	 * A stored value as a long: null gives 0, booleans 1 and 0, numbers their whole part, strings
	 * their parsed number.
	 */
	static long toLong(Value value, OReader reader) {
		// No value at all (for example a back reference) is a failure, but a stored null tag reads
		// as 0 without a failure.
		if (value == null) {
			reader.addFailurePoint();
			return 0;
		}
		if (value.isNull()) {
			return 0;
		}
		if (value instanceof BoolValue) {
			return ((BoolValue) value).isTrue() ? 1 : 0;
		}
		if (value instanceof IntegralValue) {
			return value.longValue();
		}
		if (value.isNumeric()) {
			long l = value.longValue();
			// a fraction, or a number beyond the long range, is lost
			if (!isExact(value, BigDecimal.valueOf(l))) {
				reader.addFailurePoint();
			}
			return l;
		}
		if (value.isStringValue()) {
			try {
				// Surrounding spaces are allowed, but a string such as "12.5" does not parse as a
				// long: it gives 0 and a failure point.
				return Long.parseLong(value.asString().trim());
			} catch (NumberFormatException e) {
				reader.addFailurePoint();
				return 0;
			}
		}
		reader.addFailurePoint();
		return 0;
	}

	/**
	 * A stored value as a double: null gives 0, booleans 1 and 0, numbers their nearest double,
	 * strings their parsed number.
	 */
	static double toDouble(Value value, OReader reader) {
		if (value == null) {
			reader.addFailurePoint();
			return 0;
		}
		if (value.isNull()) {
			return 0;
		}
		if (value instanceof BoolValue) {
			return ((BoolValue) value).isTrue() ? 1 : 0;
		}
		if (value.isNumeric()) {
			double d = value.toDouble();
			// a long or a decimal that no double holds exactly is rounded
			if (!(value instanceof DoubleValue) && !(value instanceof FloatValue) && !isExact(value, d)) {
				reader.addFailurePoint();
			}
			return d;
		}
		if (value.isStringValue()) {
			try {
				return Double.parseDouble(value.asString().trim());
			} catch (NumberFormatException e) {
				reader.addFailurePoint();
				return 0;
			}
		}
		reader.addFailurePoint();
		return 0;
	}

	static boolean isExact(Value value, double d) {
		// new BigDecimal(double) throws on NaN and the infinities, so they are treated as inexact
		// before that call.
		if (Double.isNaN(d) || Double.isInfinite(d)) {
			return false;
		}
		// The BigDecimal holds the exact binary value of the double, so a stored decimal 0.1 does
		// not compare equal to the double 0.1.
		return isExact(value, new BigDecimal(d));
	}

	static boolean isExact(Value value, BigDecimal d) {
		try {
			return value.toBigDecimal().compareTo(d) == 0;
		} catch (NumberFormatException e) {
			// NaN and the infinities have no decimal form
			return false;
		}
	}

	// =========================================================================
	// Arrays

	/**
	 * The arrays of a system class, stored whole as one value: the count, then the elements as
	 * the element type writes them. They hold no references, so they are not containers.
	 */
	static final class ArrayType extends SysType {

		final SysType elementType;

		ArrayType(SysType elementType) {
			// The array class is taken from an empty array of the element class, which works for
			// any element class.
			super(elementType.getId() - ARRAY_ID_OFFSET, Array.newInstance(elementType.getSysType(), 0).getClass());
			this.elementType = elementType;
		}

		@Override
		public SysType getArrayType() {
			return null;
		}

		@Override
		public Object newInstance() {
			return Array.newInstance(elementType.getSysType(), 0);
		}

		@Override
		public void writeStrictly(Object value, OWriter writer) {
			// The count goes first, so readStrictly knows how many elements follow.
			writer.writeVarInt(Array.getLength(value));
			elementType.writeArray(value, elementType, writer);
		}

		@Override
		public Object readStrictly(OReader reader) {
			return elementType.readArray(reader.readVarInt(), reader);
		}

		/**
		 * Reads null, or an embedded block (a length, the type id, the array). An array of
		 * another type, or a single value, is not converted: it adds a failure point and gives
		 * null.
		 */
		@Override
		public Object readAndAdjust(OReader reader) {
			int firstByte = reader.readUByte();
			if (firstByte == 0) {
				return null;
			}
			// Bytes from 1 to 0xC0 start a single tagged value. It is skipped so that the reader
			// stays in step after the failure.
			if (firstByte <= 0xC0) {
				ValueUtil.skipTagged(firstByte, reader);
				reader.addFailurePoint();
				return null;
			}
			int size = reader.readLength(firstByte);
			// The limit keeps the inner read inside the block. The finally block moves the reader
			// to the block end even when the read fails or stops early.
			int oldLimit = reader.getLimit();
			int end = reader.getPosition() + size;
			reader.setLimit(end);
			try {
				// The block holds an array of another type; it is not converted.
				if (reader.readVarInt() != getId()) {
					reader.addFailurePoint();
					return null;
				}
				return readStrictly(reader);
			} finally {
				reader.setPosition(end);
				reader.setLimit(oldLimit);
			}
		}

		/**
		 * Arrays of arrays: each inner array is written as an element (with its length and type
		 * id), as readArray reads it back through readAndAdjust.
		 */
		@Override
		public void writeArray(Object array, OType elementType, OWriter writer) {
			Object[] elements = (Object[]) array;
			for (int i = 0; i < elements.length; i++) {
				writer.writeElement(elementType, elements[i]);
			}
		}

		@Override
		public boolean checkFirstByte(int firstByte) {
			// This must accept exactly the first bytes that readAndAdjust reads as null or as a
			// block.
			return firstByte == 0 || firstByte > 0xC0;
		}

		@Override
		public DescNode exposeContent(Object parent, OReader reader) {
			int size = reader.readVarInt();
			DescNode node = new DescNode(parent, size + " elements",
					ExplainNodeFactory.typeNode("Type", getId()),
					new DescNode("Size", Integer.valueOf(size)));
			for (int i = 0; i < size; i++) {
				node.add(elementType.exposeContent(Integer.valueOf(i), reader));
			}
			return node;
		}
	}
}
