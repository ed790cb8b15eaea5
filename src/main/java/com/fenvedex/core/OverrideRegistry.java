package com.fenvedex.core;

/**
 * Fetch overrides of single members: eager or lazy loading set for a member apart from its
 * metadata. Members are keyed by the internal name of their class and their name, e.g.
 * "a/b/C.field". The lookup is skipped entirely until an override is put.
 */
public final class OverrideRegistry {

	/** True once an override was put. */
	public static volatile boolean enabled;

	/**
	 * Guarded by its own monitor. Every access to it locks it.
	 */
	static final ObjectHashMap overrides = new ObjectHashMap();

	private OverrideRegistry() {
	}

	/**
	 * Returns TRUE (eager) or FALSE (lazy) for an overridden member, null for any other member.
	 */
	public static Boolean lookup(String key) {
		synchronized (overrides) {
			return (Boolean) overrides.get(key);
		}
	}

	/** Set to record the load batches that the entity loaders run; off by default. */
	public static volatile boolean traceEnabled;

	static final ObjectList<String> trace = new ObjectList<String>(16);

	/**
	 * Records a batch of entity loads (one line per request).
	 */
	public static void traceRequests(ObjectList requests) {
		synchronized (trace) {
			for (int i = 0, n = requests.size(); i < n; i++) {
				// This method does not look at traceEnabled. Lines are added on every call.
				trace.add("load " + requests.get(i));
			}
		}
	}

	/**
	 * Records a batch of field loads (entries: the member and its loads; one line per member).
	 */
	public static void traceFields(ObjectHashMap.PropertyEntry[] entries) {
		synchronized (trace) {
			for (ObjectHashMap.PropertyEntry entry : entries) {
				trace.add("fields " + entry.key);
			}
		}
	}

	/**
	 * Returns the lines recorded so far and starts a new trace.
	 */
	public static String[] takeTrace() {
		synchronized (trace) {
			String[] result = new String[trace.size()];
			// The array has exactly trace.size() slots, so the copy fits.
			trace.toArray(result);
			trace.clear();
			return result;
		}
	}

	/**
	 * Sets the loading of a member (eager null removes the override).
	 */
	public static void put(String key, Boolean eager) {
		synchronized (overrides) {
			if (eager != null) {
				overrides.put(key, eager);
				// enabled is never reset, even when every override is removed later, so the
				// lookups keep running after that.
				enabled = true;
			} else {
				overrides.remove(key);
			}
		}
	}
}
