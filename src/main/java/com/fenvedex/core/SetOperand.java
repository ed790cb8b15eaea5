package com.fenvedex.core;

/**
 * Base for value-set operands. intersect and union return null when no combined operand is known.
 * AnyValueSpec is neutral for intersect (this is returned) and absorbing for union (the
 * AnyValueSpec is returned).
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

	public PredicateOp getFilter() {
		return null;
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
