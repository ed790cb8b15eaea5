package com.fenvedex.core;

/**
 * A filter that reads registers of a query and can be copied to read other registers (when a
 * cached plan is used by another run).
 */
public interface Rebindable {

	/**
	 * Returns the filter bound to the registers that the map gives (by the ids of the current
	 * ones), or this filter when nothing changes.
	 */
	Object rebind(Object ptr, IntObjectMap ptrMap);

	/**
	 * Whether rebind can give a filter for the registers that the finder lists.
	 */
	boolean canRebind(Object ptr, IntArrayList finder);
}
