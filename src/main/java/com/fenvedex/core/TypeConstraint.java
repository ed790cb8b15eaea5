package com.fenvedex.core;

/**
 * A filter that depends on the type of the scanned entities, and can say before a scan which
 * types may pass.
 */
public interface TypeConstraint {

	/**
	 * Removes from the map (type id to anything) the types of the variable whose entities cannot
	 * pass, and returns the filter that is left for the others (this, another filter, or null
	 * when nothing is left to test).
	 */
	Object restrictTypes(VAR variable, IntObjectMap types);
}
