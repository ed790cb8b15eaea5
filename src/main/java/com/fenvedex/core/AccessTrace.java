package com.fenvedex.core;

/**
 * A trace of the member accesses of managed objects that go to their trackers: while enabled,
 * the name of each member accessed is recorded, in access order, until the trace is taken.
 */
public final class AccessTrace {

	/** Set to record accesses; off by default. */
	public static volatile boolean enabled;

	static final ObjectList<String> names = new ObjectList<String>(16);

	private AccessTrace() {
	}

	/**
	 * Records the access of a member.
	 */
	public static void record(String memberName) {
		// record does not check enabled itself; each call adds one name.
		synchronized (names) {
			names.add(memberName);
		}
	}

	/**
	 * Returns the names recorded so far and starts a new trace.
	 */
	public static String[] take() {
		// Copying and clearing happen under one lock, so no access recorded between them is lost.
		synchronized (names) {
			String[] result = new String[names.size()];
			names.toArray(result);
			names.clear();
			return result;
		}
	}
}
