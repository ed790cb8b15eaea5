package com.fenvedex.core;

/**
 * A filter that can give the positions (ids) of the entries that pass at once, instead of being
 * asked entry by entry.
 */
public interface IndexedFilter {

	/**
	 * Keeps in the map (id to anything) only the ids that pass, and returns null; or returns a
	 * filter to ask entry by entry when the ids cannot be given.
	 */
	Object filterIds(Object key, IntObjectMap map);

	/**
	 * Adds the positions of the entries that pass for the key to the list; false when the filter
	 * cannot give them.
	 */
	boolean collectPositions(Object key, IntArrayList positions);
}
