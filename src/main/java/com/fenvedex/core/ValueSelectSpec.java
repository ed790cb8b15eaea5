package com.fenvedex.core;

/**
 * The operand of a path or join scan: the values (a single value, or the elements of a collection)
 * that a register holds; the entries whose key is one of them pass.
 */
public final class ValueSelectSpec extends ValueRange {
	final RegisterNode store;
	final FilterRef parent;
	public final Object value;
	java.util.HashSet<Value> members;

	public ValueSelectSpec(RegisterNode store, ClockRef clk, FilterRef parent, Object value) {
		super(0, 1, clk);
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
	public ResultMapping getSource() {
		return new ResultMapping((RegisterField) store);
	}

	@Override
	public FilterRef getFilter() {
		return AndFilter.combine(parent, this);
	}

	@Override
	public void reset() {
		super.reset();
		members = null;
	}

	/**
	 * Whether the key of the entry is one of the values of the register (taken once per scan).
	 */
	@Override
	public boolean matches(int treeId, Value key) {
		if (members == null) {
			java.util.HashSet<Value> set = new java.util.HashSet<>();
			if (store instanceof RegisterField) {
				RegisterField source = (RegisterField) store;
				RegisterField element = new RegisterField(source.session, "set");
				QueryIterator itr = new DirectCursor(null, element, source, true);
				itr.reset();
				while (itr.advance()) {
					if (element.current() != null) {
						set.add(element.current());
					}
				}
				itr.close();
			} else if (store.current() != null) {
				set.add(store.current());
			}
			members = set;
		}
		return members.contains(component(key));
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
