package com.fenvedex.core;

import com.fenvedex.spi.OType;

import java.util.Collection;

/**
 * Fetches the elements of a collection that has no fetch callback of its own: each element is
 * loaded as a reference, to the fetch depth of the collection.
 */
public final class CollectionFetch {

	public static final CollectionFetch INSTANCE = new CollectionFetch();

	private CollectionFetch() {
	}

	/**
	 * value must be a Collection, or the cast throws ClassCastException. Every element is loaded
	 * with the same fetchDepth and no callback.
	 */
	public void fetch(Object value, OType type, int fetchDepth, FieldTable table) {
		// The elements are copied first: loading may add to a collection that is being read.
		for (Object element : ((Collection) value).toArray()) {
			table.loadReference(element, fetchDepth, null);
		}
	}
}
