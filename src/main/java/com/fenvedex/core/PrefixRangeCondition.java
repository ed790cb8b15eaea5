/*
 * Filters an index scan of string keys to those that start with a prefix, which is read again from
 * the value source on each change event. When the string is not the first element of the key, the
 * condition reports a higher cost and an end filter for the scan. Matching picks the key element
 * at its index and tests it with startsWith.
 */
package com.fenvedex.core;

/**
 * Condition for a prefix scan of string values.
 */
public final class PrefixRangeCondition extends BoundedStringValue {

	String prefix;
	
	public PrefixRangeCondition(int limit, RegisterNode cnf, ClockRef clk, Object valueSpec) {
		super(limit, cnf, clk, valueSpec);
	}
	
	@Override
	public double estimateCost() { 
		// A prefix on the first key element can bound the scan, so it costs 3 against 100
		// otherwise.
		return (elementIndex == 0 ? 3d : 100d);
	}
	
	@Override
	public void onEvent(Object newValueSpec) {
		
		if (owner != null) {
			// The owner is notified before the new prefix is set.
			owner.onEvent(null);
		}
		
		this.prefix = (String) valueSpec.current().toObject();
		setBounds(prefix);
	}
	
	@Override
	public FilterRef getEndScan() {
		return (elementIndex == 0 ? null : createEndFilter());
	}
	
	@Override
	public boolean matches(int compared, Value key) {
		
		if (elementIndex > 0 || key instanceof ValueArray) {
			// For a composite key the string is the element at this condition's index; a null
			// element, or no prefix yet, never matches.
			key = ((ValueArray) key).getElements()[elementIndex];
		}
		
		String part = (String) key.toObject();
		return (part != null && prefix != null && part.startsWith(prefix)); 
	}
			
	@Override
	public String toString() {
		return "[" + sortKey + "->...(excl)]";
	}
}
