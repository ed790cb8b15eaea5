/*
 * Wraps an operand value with a one-byte request code. For debug output, getOperationName names
 * codes 1 to 4 as insert, update, store and remove, and throws on any other code.
 */
package com.fenvedex.core;

public abstract class ChangeOperation extends Value {
	
	final byte code;
	final Value operand;

	ChangeOperation(final int code, final Value operand) {
		this.code = (byte)code;
		this.operand = operand;
	}

	public final int getCode() {
		return code;
	}

	public final Value getOperand() {
		return operand;
	}

	public final Value unwrapOperand() {
		Value operand = getOperand();
		if(operand instanceof SortValueUtil wrapped)
			operand = wrapped.unwrap();
		return operand;
	}

	public final boolean isWrapped() {
		return operand instanceof SortValueUtil;
	}

	/**
	 * Hashes by the operand alone, so operations that differ only in code share a hash.
	 */
	@Override
	public int hashCode() {
		return operand.hashCode();
	}

	@Override
	public DescNode toDebugNode() {
		final DescNode node = super.toDebugNode();
		node.add(new DescNode("Request", getOperationName()));
		node.add(operand.toDebugNode().withName("Key"));
		return node;
	}

	final String getOperationName() {
		return switch(code) {
			case 1 -> "insert";
			case 2 -> "update";
			case 3 -> "store";
			case 4 -> "remove";
			default -> throw new InternalException();
		};
	}
}
