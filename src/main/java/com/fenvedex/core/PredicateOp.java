package com.fenvedex.core;

/**
 * One bound of a key range: its value (as it is now) and whether the bound itself is in the range.
 */
public interface PredicateOp {

	Value getValue();

	/**
	 * False means the bound value itself lies just outside the range.
	 */
	boolean isInclusive();
}
