package com.fenvedex.core;

public final class ValueSelectSpec extends SetOperand {
	final RegisterNode store;
	final FilterRef parent;
	public final Object value;

	public ValueSelectSpec(RegisterNode store, ClockRef clk, FilterRef parent, Object value) {
		super(clk);
		this.store = store;
		this.parent = parent;
		this.value = value;
	}
	
	@Override
	public double estimateCost() {
		return 2;
	}
	
	/**
	 * Without entity types the estimate is the square root of rows, e.g. 10000 gives 100. With
	 * types it is 3 * rows divided by the last entry, e.g. 1000 rows and a last entry of 10 give
	 * 300.
	 */
	@Override
	public long estimateRows(long rows, int[] entityTypes) {
		if (entityTypes == null)
			return (long)Math.sqrt(rows);
		return 3 * rows / entityTypes[entityTypes.length - 1];
	}

	@Override
	public double getSelectivity() {
		// Just above the base class selectivity of 1.
		return 1.01;
	}
	
	@Override
	public SetOperand intersect(SetOperand vsp) {
		if (vsp instanceof ValueRange)
			return new ValueSelectSpec(store, CompositeListener.combine(owner, vsp.owner), AndFilter.combine(parent, vsp), value);
		return super.intersect(vsp);
	}
	
	public RegisterNode getStore() {
		return store;
	}

	@Override
	public FilterRef getParent() {
		return parent;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(64);
		sb.append("[set");
		if (parent != null)
			sb.append('-').append(parent);
		sb.append(']');
		return sb.toString();
	}

}
