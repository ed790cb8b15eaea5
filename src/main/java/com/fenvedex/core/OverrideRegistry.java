package com.fenvedex.core;

/**
 * Fetch overrides of single members: eager or lazy loading set for a member apart from its
 * metadata. Members are keyed by the internal name of their class and their name, e.g.
 * "a/b/C.field". The lookup is skipped entirely until an override is put.
 */
public final class OverrideRegistry {

	/** True once an override was put. */
	public static volatile boolean enabled;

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

	/**
	 * Sets the loading of a member (eager null removes the override).
	 */
	public static void put(String key, Boolean eager) {
		synchronized (overrides) {
			if (eager != null) {
				overrides.put(key, eager);
				enabled = true;
			} else {
				overrides.remove(key);
			}
		}
	}
}
