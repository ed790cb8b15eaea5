package com.fenvedex.core;

/**
 * Base for value-set operands: what a B-tree scan reads (the key range, and the filter of its
 * entries). intersect and union return null when no combined operand is known. AnyValueSpec is
 * neutral for intersect (this is returned) and absorbing for union (the AnyValueSpec is returned).
 * reset notifies the owner, which brings the registers that the operand reads up to date before
 * a scan.
 */
public abstract class SetOperand implements FilterRef {
	ClockRef owner;
	
	SetOperand(ClockRef owner) {
		this.owner = owner;
	}
	
	public boolean isEmptyFor(int type) {
		return false;
	}
	
	public int size() {
		return 0;
	}
	
	public int rank() {
		return 0;
	}
	
	public abstract double estimateCost();
	
	public abstract long estimateRows(long rows, int[] entityTypes);

	@Override
	public double getFactor() {
		// Cost scaled down by 100, e.g. cost 2 gives a factor of 0.02.
		return estimateCost() / 100;
	}
	
	public SetOperand intersect(SetOperand vsp) {
		if (vsp instanceof AnyValueSpec)
			return this;
		return null;
	}
	
	public SetOperand union(SetOperand vsp) {
		if (vsp instanceof AnyValueSpec)
			return vsp;
		return null;
	}
	
	public ResultMapping getSource() {
		return null;
	}
	
	@Override
	public double getSelectivity() {
		return 1;
	}
	
	@Override
	public void reset() {
		// Notifies the owner with a null event, and only when an owner is set.
		if (owner != null)
			owner.onEvent(null);
	}
	
	public final ClockRef getOwner() {
		return owner;
	}

	public FilterRef getFilter() {
		return null;
	}

	/**
	 * The lower bound of the operand (on its component), or null.
	 */
	public PredicateOp getLower() {
		return null;
	}

	/**
	 * The upper bound of the operand (on its component), or null.
	 */
	public PredicateOp getUpper() {
		return null;
	}

	/**
	 * Where a scan of the tree starts (its keys from this limit on), or null when the scan starts
	 * at the first entry.
	 */
	public PredicateOp getLowerLimit() {
		return null;
	}

	/**
	 * Where a scan of the tree ends, or null when the scan goes on to the last entry.
	 */
	public PredicateOp getUpperLimit() {
		return null;
	}

	/**
	 * The part of the tree (0 to 100) that the scan reads.
	 */
	public double getPercent() {
		return (getLower() == null && getUpper() == null) ? 100.0 : Math.min(100.0, 10.0 * getSelectivity());
	}

	/**
	 * Whether the range bounds the whole key of idLength components.
	 */
	public boolean isKeyRange(int idLength) {
		return false;
	}

	public PredicateOp getOrder() {
		return null;
	}

	public FilterRef getParent() {
		return null;
	}
	
	@Override
	public boolean matches(int t, Value val) {
		throw new InternalException();
	}

	@Override
	public KeyChain getBounds() {
		FilterRef flr = getParent();
		// The flr != this guard stops endless recursion when an operand is its own parent.
		if (flr != null && flr != this)
			return flr.getBounds();
		return null;
	}

}
