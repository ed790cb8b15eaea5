package com.fenvedex.core;

/**
 * A literal: a constant value written in the query text (a number, a string, a static final
 * field, null), or the type id of a class named in the query.
 */
public final class LiteralNode2 extends QueryNode {

	Class type;

	public LiteralNode2(QueryProgram program, Token token, Object value, Class type) {
		super(program, token);
		// With no explicit type, the value's class is used. A null value with no type leaves the
		// type null.
		this.type = (value == null || type != null) ? type : value.getClass();
		// The register is named by the token text, or by the value's text when there is no token
		// (e.g. "null").
		reg = new RegisterField(program, (token != null) ? token.getText() : String.valueOf(value));
		reg.setObject(value);
	}

	/**
	 * A class named in the query, held as the id of its type.
	 */
	public LiteralNode2(QueryProgram program, Token token, IntValue typeValue) {
		super(program, token);
		this.type = Class.class;
		reg = new RegisterField(program, (token != null) ? token.getText() : String.valueOf(typeValue));
		// Assigns the type id value itself rather than setting it as an object.
		reg.assign(typeValue);
	}

	/**
	 * The literal is compared with a boolean: a number becomes true if it is not zero.
	 */
	public void setBooleanContext() {
		Value val = reg.getValue();
		// For example 0 becomes false and 2.5 true. A non-numeric literal keeps its value and
		// type.
		if (val.isNumeric()) {
			reg.setBoolean(val.isNonZero());
			type = boolean.class;
		}
	}

	@Override
	public Class getType() {
		return type;
	}

	@Override
	public boolean isConstant() {
		return true;
	}

	@Override
	public ClockRef getCollector() {
		return null;
	}

	/**
	 * The value is set once, when the query is compiled, and is kept for every execution.
	 */
	@Override
	public void close() {
	}

	@Override
	String getNodeName() {
		return "literal";
	}

	/**
	 * The literal's text; a null put in for a missing operand (IS NULL) prints as null.
	 */
	@Override
	public String toString() {
		// A literal with a token prints its source text, so the text the user wrote shows rather
		// than the converted value.
		return (token != null && !reg.isNull()) ? token.getText() : String.valueOf(reg.getValue());
	}
}
