package com.fenvedex.core;

/**
 * The hash of a whole number, shared by every numeric value kind so that equal numbers of
 * different kinds (3, 3L, 3.0) hash alike.
 */
public final class LongHashing {

	private LongHashing() {
	}

	public static int hashCode(final long value) {
		// XORs the high half into the low half. For example, 3L hashes to 3 and -1L to 0.
		return (int) (value ^ (value >>> 32));
	}
}
