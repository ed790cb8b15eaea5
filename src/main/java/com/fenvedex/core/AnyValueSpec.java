/*
 * A range that matches every key with no filter: intersecting with it gives the other operand, a
 * union with it gives the full range itself, and its row estimate is the whole row count.
 */
package com.fenvedex.core;

/**
 * The range of a full scan: every entry, no filter.
 */
public final class AnyValueSpec extends ValueRange {

	public static final AnyValueSpec ALL = new AnyValueSpec();

	AnyValueSpec() {
		super(0, 0, null);
	}

	@Override
	public FilterRef getFilter() {
		return null;
	}

	@Override
	public double getSelectivity() {
		return 10;
	}

	@Override
	public double estimateCost() {
		return 1;
	}

	@Override
	public long estimateRows(long rows, int[] histogram) {
		return rows;
	}

	@Override
	public SetOperand intersect(SetOperand vsp) {
		// Every key lies in this range, so the intersection is exactly the other operand.
		return vsp;
	}

	@Override
	public SetOperand union(SetOperand vsp) {
		return this;
	}

	@Override
	public boolean matches(int treeId, Value key) {
		return true;
	}

	@Override
	public String toString() {
		return "(all)";
	}
}
