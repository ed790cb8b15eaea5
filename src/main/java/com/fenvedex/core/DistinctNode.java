package com.fenvedex.core;

/**
 * An ORDER BY item sorted in descending order (DESC): it stands for its expression, whose register
 * it shares, and marks the sort key as reversed.
 */
public final class DistinctNode extends BaseNode {

	/**
	 * The node shares the expression's register and reports the expression's type, so no value of
	 * its own is held or copied.
	 */
	public DistinctNode(QueryNode expression) {
		super(expression.token, expression);
		resultClass = expression.getType();
		reg = expression.reg;
	}

	@Override
	public void reset() {
		firstOperand.reset();
	}

	@Override
	public ClockRef getCollector() {
		return firstOperand.getCollector();
	}

	/**
	 * The register is the expression's, closed with it.
	 */
	@Override
	public void close() {
		// Closing the expression closes the shared register. Closing it a second time here would
		// close the expression's register twice.
		firstOperand.close();
	}

	@Override
	String getNodeName() {
		return "desc";
	}

	@Override
	public String toString() {
		return firstOperand + " DESC";
	}
}
