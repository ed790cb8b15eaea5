package com.fenvedex.core;

/**
 * An object that can describe itself as a DescNode tree (explain / inspection output).
 */
public interface Describable {

	/**
	 * Returns the root node, whose children hold the details.
	 */
	DescNode describe();

}
