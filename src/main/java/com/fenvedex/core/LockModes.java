package com.fenvedex.core;

import jakarta.persistence.LockModeType;

/**
 * Converts between JPA lock mode types and the lock mode values of the object managers (the lock
 * mode type's ordinal, see LifecycleEvents; -1 for no lock requested).
 */
public final class LockModes {

	private LockModes() {
	}

	public static int toLockValue(LockModeType mode) {
		// A null mode becomes -1. NONE becomes 7, its ordinal.
		return mode == null ? -1 : mode.ordinal();
	}

	public static LockModeType toLockModeType(int value) {
		// Any negative value maps to NONE. Otherwise the value is an ordinal, 0 to 7.
		return value < 0 ? LockModeType.NONE : LockModeType.values()[value];
	}
}
