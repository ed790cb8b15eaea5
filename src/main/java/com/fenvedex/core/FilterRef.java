package com.fenvedex.core;

/**
 * A filter of the entries of a B-tree scan (a range, a field test, a combination of filters).
 */
public interface FilterRef {

	/**
	 * Prepares for a new scan: values that the filter reads from registers are taken again.
	 */
	void reset();

	/**
	 * Whether the entry of the tree with the given id passes; value is the entry (its key, or an
	 * element of a composite key, as the filter takes it).
	 */
	boolean matches(int treeId, Value value);

	/**
	 * The trees that the filter is bound to (the entries of other trees fail), or null for any.
	 */
	KeyChain getBounds();

	/**
	 * The part of the scanned entries that passes, from 0 to 1 (above 1 for filters that widen a
	 * scan).
	 */
	double getSelectivity();

	/**
	 * The cost of the filter per entry, as a factor of the cost of the scan.
	 */
	double getFactor();
}
