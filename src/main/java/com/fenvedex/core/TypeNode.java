package com.fenvedex.core;

import java.util.Calendar;
import java.util.Date;

/**
 * A function named by a word that is an ordinary name when no argument list follows it: a
 * conversion to a primitive type (boolean, byte, char, double, float, int, long, short), or a
 * part of a date or time value (YEAR, QUARTER, MONTH, WEEK, DAY, HOUR, MINUTE, SECOND).
 */
public final class TypeNode extends BaseNode {

	/** The Calendar field of a date part; -1 for QUARTER, 0 for a conversion. */
	final int field;
	final String name;

	public TypeNode(Token token, QueryNode operand) {
		super(token, operand);
		checkRank(1, 1);
		name = token.getText();
		switch (name) {
			// boolean returns here and skips requireNumeric, so it takes any operand. The other
			// conversions break to the numeric check.
			case "boolean": resultClass = boolean.class; field = 0; return;
			case "byte": resultClass = byte.class; field = 0; break;
			case "char": resultClass = char.class; field = 0; break;
			case "double": resultClass = double.class; field = 0; break;
			case "float": resultClass = float.class; field = 0; break;
			case "int": resultClass = int.class; field = 0; break;
			case "long": resultClass = long.class; field = 0; break;
			case "short": resultClass = short.class; field = 0; break;
			default:
				resultClass = int.class;
				requireDate(operand);
				// Conversion names match only in lower case, date parts in any case. "Int" reaches
				// here and fails as an invalid operator, while "year" is accepted.
				switch (name.toUpperCase()) {
					case "YEAR": field = Calendar.YEAR; break;
					case "QUARTER": field = -1; break;
					case "MONTH": field = Calendar.MONTH; break;
					case "WEEK": field = Calendar.WEEK_OF_YEAR; break;
					case "DAY": field = Calendar.DAY_OF_MONTH; break;
					case "HOUR": field = Calendar.HOUR_OF_DAY; break;
					case "MINUTE": field = Calendar.MINUTE; break;
					case "SECOND": field = Calendar.SECOND; break;
					default: throw token.error(Messages.invalidOperator.create(name));
				}
				return;
		}
		requireNumeric(operand);
	}

	@Override
	protected void evaluate(RegisterField reg) {
		// 0 marks a conversion. None of the Calendar fields used here is 0, so a date part never
		// lands here.
		if (field == 0) {
			convert(reg.getValue());
			return;
		}
		Object obj = reg.getObject();
		// A null or non-Date operand gives a null result, not an error.
		if (!(obj instanceof Date)) {
			setNull();
			return;
		}
		// The calendar uses the default time zone and locale. Parts can therefore change with
		// them, and WEEK with the locale's first day of the week.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime((Date) obj);
		int part;
		if (field < 0) {
			// QUARTER: months 0 to 11 divided by 3, plus 1. August (7) gives 7 / 3 + 1 = 3.
			part = calendar.get(Calendar.MONTH) / 3 + 1;
		} else {
			part = calendar.get(field);
			// Calendar counts months from 0.
			if (field == Calendar.MONTH) part++;
		}
		setValue(IntegerValue.of(part));
	}

	/**
	 * Converts a value to the primitive result class, as a Java cast does.
	 */
	void convert(Value val) {
		final Class type = resultClass;
		// The narrowing casts wrap as in Java: 300 becomes byte 44. boolean is a non-zero test.
		if (type == boolean.class) setValue(BoolValue.of(val.isNonZero()));
		else if (type == byte.class) setValue(ByteValue.of((byte) val.intValue()));
		else if (type == char.class) setValue(CharValue.of((char) val.intValue()));
		else if (type == short.class) setValue(ShortValue.of((short) val.intValue()));
		else if (type == int.class) setValue(IntegerValue.of(val.intValue()));
		else if (type == long.class) setValue(LongValue.of(val.longValue()));
		else if (type == float.class) setValue(FloatValue.of(val.toFloat()));
		else setValue(DoubleValue.of(val.toDouble()));
	}

	@Override
	String getNodeName() {
		// The node name is reported in lower case whatever case the query used.
		return name.toLowerCase();
	}
}
