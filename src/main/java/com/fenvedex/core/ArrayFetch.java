package com.fenvedex.core;

import com.fenvedex.spi.OType;

/**
 * Fetches the elements of an object array that has no fetch callback of its own: each element is
 * loaded as a reference, to the fetch depth of the array. An array of a primitive type holds no
 * references.
 */
public final class ArrayFetch {

	public static final ArrayFetch INSTANCE = new ArrayFetch();

	private ArrayFetch() {
	}

	public void fetch(Object value, OType type, int fetchDepth, FieldTable table) {
		// Primitive arrays are no Object[] and are skipped; every element of an object array is
		// passed on, nulls included.
		if (value instanceof Object[]) {
			for (Object element : (Object[]) value) {
				table.loadReference(element, fetchDepth, null);
			}
		}
	}
}
