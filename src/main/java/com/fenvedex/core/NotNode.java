/*
 * Negates the boolean result of its single operand and rates its selectivity as the complement of
 * the operand's.
 */
package com.fenvedex.core;

/**
 * Logical NOT, three-valued: NOT null is null.
 */
public final class NotNode extends BaseNode {

	public NotNode(Token token, QueryNode operand) {
		super(token, operand);
		resultClass = boolean.class;
		requireAllOperands();
	}

	@Override
	protected void evaluate(RegisterField reg) {
		setBoolean(!isTrue(reg.getValue()));
	}

	@Override
	public double getSelectivity() {
		// An operand expected to pass 0.2 of the rows gives 0.8 here.
		return 1.0d - firstOperand.getSelectivity();
	}

	@Override
	String getSymbol() {
		return "!";
	}

	@Override
	String getNodeName() {
		return "not";
	}
}
