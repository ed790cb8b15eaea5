package com.fenvedex.core;

/**
 * The lock modes of entities (the JPA lock mode types by ordinal: 0 READ, 1 WRITE, 2 OPTIMISTIC,
 * 3 OPTIMISTIC_FORCE_INCREMENT, 4 PESSIMISTIC_READ, 5 PESSIMISTIC_WRITE,
 * 6 PESSIMISTIC_FORCE_INCREMENT, 7 NONE) and the storage locks that they take.
 */
public final class LifecycleEvents {

	/**
	 * Returns the storage lock that a lock mode takes: 7 (the version lock) for modes 0 to 3 and
	 * 7, 4 (shared) for 4, 5 (exclusive) for 5 and 6, and -1 for no lock (-1) or another value.
	 */
	public static int lockTypeOf(final int lockMode) {
		// Modes 0 to 3 and NONE (7) all take the version lock.
		switch (lockMode) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 7:
			return 7;
		case 4:
			return 4;
		case 5:
		case 6:
			return 5;
		// Covers -1 (no lock requested) and any value outside 0 to 7.
		default:
			return -1;
		}
	}
}
