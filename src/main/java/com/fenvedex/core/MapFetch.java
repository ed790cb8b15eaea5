package com.fenvedex.core;

import com.fenvedex.spi.OType;

import java.util.Map;

/**
 * Fetches the keys and values of a map that has no fetch callback of its own: each is loaded as a
 * reference, to the fetch depth of the map.
 */
public final class MapFetch {

	/**
	 * Holds no state, so one shared instance serves every map.
	 */
	public static final MapFetch INSTANCE = new MapFetch();

	private MapFetch() {
	}

	public void fetch(Object value, OType type, int fetchDepth, FieldTable table) {
		// The entries are copied first: loading may add to a map that is being read.
		for (Object o : ((Map) value).entrySet().toArray()) {
			Map.Entry entry = (Map.Entry) o;
			// Keys and values are both loaded, whatever the key and value types; the type argument
			// is not used.
			table.loadReference(entry.getKey(), fetchDepth, null);
			table.loadReference(entry.getValue(), fetchDepth, null);
		}
	}
}
