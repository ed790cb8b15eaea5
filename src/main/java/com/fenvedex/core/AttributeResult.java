package com.fenvedex.core;

import com.fenvedex.spi.OType;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.jdo.FetchPlan;

/**
 * A result column of one value: an entity (given by its reference), an embedded object, or a
 * simple value, given as an object of the column's class.
 */
public class AttributeResult extends ResultNode {

	/** The names of the variable that the column selects (none for an expression). */
	final String[] fieldNames;

	/** The class whose type the column's values are read as (bound by linkChildren). */
	Class valueType;

	/** The date type of a date column, which converts stored dates to the column's class. */
	DateType dateType;

	public AttributeResult(String name, Class type, String[] fieldNames) {
		super(name, type, null);
		this.fieldNames = fieldNames;
	}

	/**
	 * The value type code of the column's class (as ValueUtil.codeOf gives it; wrappers and
	 * primitives share a code), or a positive code for a column that is no simple value.
	 */
	int getTypeCode() {
		return ValueUtil.codeOf(type);
	}

	@Override
	public void linkChildren(TypeManager manager, FieldTable fieldTable) {
		valueType = TypeHelper.normalize(type);
		int code = getTypeCode();
		// Only a code from -40 to -30 is looked up for a date type; any other column keeps
		// dateType null.
		if (code <= -30 && code >= -40) {
			OType t = manager.getTypeOf(valueType);
			if (t instanceof DateType) {
				dateType = (DateType) t;
			}
		}
	}

	@Override
	public Object readValue(Value value, ObjectSource source, boolean loadData, FetchPlan plan, int depth) {
		if (value == null || value.isNull()) {
			return null;
		}
		return instantiate(value, source, loadData, plan, depth);
	}

	/**
	 * Turns a (non null) result value into the column's object.
	 */
	public Object instantiate(Value value, ObjectSource container, boolean loadData, FetchPlan plan, int limit) {
		if (value instanceof KeyDataValue && ((KeyDataValue) value).getKey() instanceof RefValue) {
			// An entity together with its record: read the record into the session
			KeyDataValue kdv = (KeyDataValue) value;
			ValueReader reader = new ValueReader(container, true);
			byte[] data = kdv.getData();
			reader.setBytes(data, 0, data.length);
			return container.readRecord((RefValue) kdv.getKey(), false, false, reader, plan, limit);
		}
		if (value instanceof RefValue) {
			RefValue ref = (RefValue) value;
			return loadData ? container.readField(ref.getType(), ref.getKey(), false)
					: container.readValue(ref.getType(), ref.getKey());
		}
		Object o = value.toObject();
		if (o instanceof Value) {
			// No plain Java form (enum, embedded object ...): decoded from its written form
			ExtByteWriter out = new ExtByteWriter(value.byteSize() + 16);
			value.writeTo(out);
			ValueReader reader = new ValueReader(container, true);
			reader.setBytes(out.getBuffer(), 0, out.getLength());
			o = reader.readElement();
		}
		return convert(o, value);
	}

	/**
	 * Gives a simple value as an object of the column's class (the stored form of a number or a
	 * date may be of another class than the column's).
	 */
	Object convert(Object o, Value value) {
		// Null, a column whose value class is not bound yet, or an object already of the column's
		// class is returned unchanged.
		if (o == null || valueType == null || valueType.isInstance(o)) {
			return o;
		}
		// A date is converted from the stored value through the date type, not from its object.
		if (dateType != null && value instanceof DateValue) {
			return dateType.toObject((DateValue) value);
		}
		return toClass(o, valueType);
	}

	/**
	 * A number as a number of a class (a wrapper, BigInteger or BigDecimal, by its value type
	 * code); any other object as it is.
	 */
	static Object toClass(Object o, Class type) {
		// Numbers are converted by narrowing or widening, which can lose digits, e.g. 300 as a
		// byte gives 44; non-numbers and unknown codes fall through unchanged.
		if (o instanceof Number && !TypeHelper.normalize(type).isInstance(o)) {
			Number n = (Number) o;
			switch (ValueUtil.codeOf(type)) {
			case -5: return Byte.valueOf(n.byteValue());
			case -9: return Short.valueOf(n.shortValue());
			case -11: return Integer.valueOf(n.intValue());
			case -13: return Long.valueOf(n.longValue());
			case -18: return Float.valueOf(n.floatValue());
			case -19: return Double.valueOf(n.doubleValue());
			// A BigDecimal drops its fraction, e.g. 2.7 gives 2; any other number goes through its
			// long value.
			case -16: return (n instanceof BigDecimal) ? ((BigDecimal) n).toBigInteger() : BigInteger.valueOf(n.longValue());
			// A Double goes through its decimal string, so 0.1 stays 0.1; any other number except
			// a BigInteger goes through its long value, which drops a fraction.
			case -21: return (n instanceof BigInteger) ? new BigDecimal((BigInteger) n)
					: (n instanceof Double || n instanceof Float) ? BigDecimal.valueOf(n.doubleValue())
					: BigDecimal.valueOf(n.longValue());
			// The char of the number's int value, e.g. 65 gives 'A'.
			case -6: return Character.valueOf((char) n.intValue());
			}
		}
		return o;
	}

	@Override
	int getKind() {
		// The collection (embedded) result is told apart by its code
		return getTypeCode() == 6 ? 6 : 2;
	}

	@Override
	void writeContent(ExtByteWriter writer) {
		writer.writeStrings(fieldNames);
	}

	@Override
	String getTypeName() {
		return "Attribute";
	}

	@Override
	public LogNode describe() {
		LogNode node = super.describe();
		// An expression column names no fields and gets no fields attribute.
		if (fieldNames.length != 0) {
			node.addAttribute("fields", String.join(",", fieldNames));
		}
		return node;
	}
}
