package com.fenvedex.core;

import com.fenvedex.spi.OType;

/**
 * The part of a fetch plan that applies to the values of one type: given a loaded value, it asks
 * the fetch runner (a FieldTable) to load the fields and elements the plan names, down to a fetch
 * depth.
 */
public interface FetchCallback {

	/**
	 * Applies the plan to a value of a type, with the fetch depth left (0: nothing more is
	 * fetched; negative: no limit).
	 */
	void apply(Object value, OType type, int fetchDepth, FieldTable table);

	/**
	 * Returns true if the values this callback applies to are loaded eagerly.
	 */
	boolean isEager();
}
