package com.fenvedex.core;

/**
 * A node that reads the register of a query row: a variable, a navigation or an embedded field.
 * The plan fills the register, so the node itself computes nothing.
 */
public abstract class LiteralNode extends QueryNode {

	final ROW row;

	LiteralNode(QueryProgram program, Token token, ROW row) {
		super(program, token);
		this.row = row;
		// The node's register is the row's slot, so the node reads whatever the plan last stored
		// there.
		this.reg = row.getSlot();
	}

	public final ROW getRow() {
		return row;
	}

	@Override
	public Class getType() {
		return row.getJavaType();
	}

	/**
	 * The position of the row in the key of the index, as the row's index list gives it.
	 */
	@Override
	public int cost(IndexDescriptor descriptor, boolean isChain) {
		// Returns the row's position from its index list, not a cost computed here.
		return row.findIndex(descriptor, isChain);
	}

	@Override
	public int getKeyLength() {
		return row.getWidth();
	}

	@Override
	public ClockRef getCollector() {
		// A row read has no collector.
		return null;
	}

	/**
	 * The register belongs to the row, which releases it.
	 */
	@Override
	public void close() {
	}

	@Override
	public String toString() {
		return row.toString();
	}
}
