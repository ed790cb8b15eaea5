/*
 * Builds and evaluates arithmetic query nodes. The constructor maps the operator or function text
 * to an op code, checks the operand count and fixes the result class once. The evaluate overloads
 * for one or two operand registers then choose their arithmetic by that class. getSymbol and
 * getNodeName give the text the node is shown with.
 */
package com.fenvedex.core;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Arithmetic: the operators + - * / % (binary, and unary + -) and the functions MOD, ABS and
 * SQRT. Numbers are promoted as in Java (int, long, float, double, BigInteger, BigDecimal); a
 * + with a string operand concatenates.
 */
public final class CollectionNode extends BaseNode {

	/**
	 * The node for an arithmetic token, by its text (an operator symbol or a function name).
	 */
	public static QueryNode create(Token token, QueryNode operand) {
		return new CollectionNode(token, token.getText(), operand);
	}

	static final int ADD = 1, SUB = 2, MUL = 3, DIV = 4, MOD = 5, ABS = 6, SQRT = 7;

	final int op;
	final String symbol;

	CollectionNode(Token token, String name, QueryNode operand) {
		super(token, operand);
		// The match ignores case, so "abs", "Abs" and "ABS" all give ABS; checkRank returns the
		// number of operands, which must lie in the given range.
		final String fn = name.toUpperCase();
		final int count;
		switch (fn) {
			case "+": op = ADD; count = checkRank(1, 2); break;
			case "-": op = SUB; count = checkRank(1, 2); break;
			case "*": op = MUL; count = checkRank(2, 2); break;
			case "/": op = DIV; count = checkRank(2, 2); break;
			case "%": case "MOD": op = MOD; count = checkRank(2, 2); break;
			case "ABS": op = ABS; count = checkRank(1, 1); break;
			case "SQRT": op = SQRT; count = checkRank(1, 1); break;
			default: throw token.error(Messages.invalidOperator.create(name));
		}
		// Only the operators +, -, *, / and % keep a symbol. The MOD function, ABS and SQRT get
		// null, and getNodeName then names them instead.
		symbol = (op <= MOD && !"MOD".equals(fn)) ? fn : null;
		// A single String operand is enough to make a binary + a concatenation; its operands skip
		// the numeric check below.
		if (op == ADD && count == 2 && (firstOperand.getType() == String.class
				|| firstOperand.next.getType() == String.class)) {
			resultClass = String.class;
			return;
		}
		for (QueryNode operand1 = firstOperand; operand1 != null; operand1 = operand1.next) {
			requireNumeric(operand1);
		}
		// A unary operand is promoted against int, so a byte or short operand yields int, as in
		// Java.
		resultClass = (op == SQRT) ? double.class : (count == 1) ? promote(firstOperand.getType(), int.class)
			: promote(firstOperand.getType(), firstOperand.next.getType());
	}

	/**
	 * The class of the result of two numeric operands (Java's binary numeric promotion, extended
	 * to BigInteger and BigDecimal). An unknown class is taken as double.
	 */
	static Class promote(Class c1, Class c2) {
		// The higher rank wins; long with float gives max(1, 3) = 3, float, and BigInteger with
		// double gives 4, double.
		final int r = Math.max(rank(c1), rank(c2));
		switch (r) {
			case 0: return int.class;
			case 1: return long.class;
			case 2: return BigInteger.class;
			case 3: return float.class;
			case 4: return double.class;
			default: return BigDecimal.class;
		}
	}

	static int rank(Class c) {
		// A null class ranks as 4 and is thus treated as double.
		if (c == null) return 4;
		c = TypeHelper.normalize(c);
		if (c == Long.class) return 1;
		if (c == BigInteger.class) return 2;
		if (c == Float.class) return 3;
		if (c == BigDecimal.class) return 5;
		if (c == Integer.class || c == Short.class || c == Byte.class || c == Character.class) return 0;
		return 4;
	}

	@Override
	protected void evaluate(RegisterField reg) {
		final Value val = reg.getValue();
		final Class type = resultClass;
		if (op == SQRT) {
			setValue(DoubleValue.of(Math.sqrt(val.toDouble())));
		} else if (op == ADD) {
			// A unary + leaves the value unchanged, so the operand's register is copied as is.
			copyFrom(reg);
		} else if (type == BigDecimal.class) {
			BigDecimal d = val.toBigDecimal();
			// The only unary ops that reach here are ABS and SUB, so anything other than ABS is a
			// negation.
			setValue(NumberConverter.of(op == ABS ? d.abs() : d.negate()));
		} else if (type == BigInteger.class) {
			BigInteger i = val.toBigInteger2();
			setValue(BigIntegerValue.of(op == ABS ? i.abs() : i.negate()));
		} else if (type == double.class || type == float.class) {
			double d = val.toDouble();
			d = (op == ABS) ? Math.abs(d) : -d;
			setValue(type == float.class ? FloatValue.of((float) d) : DoubleValue.of(d));
		} else {
			long l = val.longValue();
			l = (op == ABS) ? Math.abs(l) : -l;
			setValue(type == long.class ? LongValue.of(l) : IntegerValue.of((int) l));
		}
	}

	@Override
	protected void evaluate(RegisterField reg1, RegisterField reg2) {
		final Value v1 = reg1.getValue(), v2 = reg2.getValue();
		final Class type = resultClass;
		if (type == String.class) {
			// Both operands are turned into strings, so 1 + "a" gives "1a".
			setValue(StringValue.of(v1.asString() + v2.asString()));
		} else if (type == BigDecimal.class) {
			BigDecimal d1 = v1.toBigDecimal(), d2 = v2.toBigDecimal();
			if ((op == DIV || op == MOD) && d2.signum() == 0) {
				setNull();
				return;
			}
			BigDecimal r = (op == ADD) ? d1.add(d2) : (op == SUB) ? d1.subtract(d2) : (op == MUL) ? d1.multiply(d2)
				: (op == DIV) ? d1.divide(d2, java.math.MathContext.DECIMAL128) : d1.remainder(d2);
			setValue(NumberConverter.of(r));
		} else if (type == BigInteger.class) {
			BigInteger i1 = v1.toBigInteger2(), i2 = v2.toBigInteger2();
			if ((op == DIV || op == MOD) && i2.signum() == 0) {
				setNull();
				return;
			}
			BigInteger r = (op == ADD) ? i1.add(i2) : (op == SUB) ? i1.subtract(i2) : (op == MUL) ? i1.multiply(i2)
				: (op == DIV) ? i1.divide(i2) : i1.remainder(i2);
			setValue(BigIntegerValue.of(r));
		} else if (type == double.class || type == float.class) {
			// A float result is computed in double and narrowed afterwards. Division by zero is
			// not caught here and follows IEEE rules, so 1.0 / 0 gives Infinity.
			double d1 = v1.toDouble(), d2 = v2.toDouble();
			double r = (op == ADD) ? d1 + d2 : (op == SUB) ? d1 - d2 : (op == MUL) ? d1 * d2
				: (op == DIV) ? d1 / d2 : d1 % d2;
			setValue(type == float.class ? FloatValue.of((float) r) : DoubleValue.of(r));
		} else {
			long l1 = v1.longValue(), l2 = v2.longValue();
			// An integer division by zero has no value (null), as in SQL.
			if ((op == DIV || op == MOD) && l2 == 0) {
				setNull();
				return;
			}
			long r = (op == ADD) ? l1 + l2 : (op == SUB) ? l1 - l2 : (op == MUL) ? l1 * l2
				: (op == DIV) ? l1 / l2 : l1 % l2;
			setValue(type == long.class ? LongValue.of(r) : IntegerValue.of((int) r));
		}
	}

	@Override
	String getSymbol() {
		return symbol;
	}

	@Override
	String getNodeName() {
		// The MOD function, ABS and SQRT have no symbol, so they are named in lower case.
		return (symbol != null) ? symbol : (op == MOD) ? "mod" : (op == ABS) ? "abs" : "sqrt";
	}
}
