package com.fenvedex.core;

/**
 * A 64-bit hash of a byte range (FNV-1a), stable across runs and platforms, so that it can be
 * stored (e.g. as a type definition checksum) and compared later.
 */
public final class Hasher64 {

	static final long OFFSET_BASIS = 0xcbf29ce484222325L;
	static final long PRIME = 0x100000001b3L;

	private Hasher64() {
	}

	public static long hash(byte[] bytes, int offset, int length) {
		long h = OFFSET_BASIS;
		for (int i = offset, end = offset + length; i < end; i++) {
			// The mask keeps bytes above 127 from being sign-extended, so byte -1 xors 0xFF rather
			// than all 64 bits.
			h ^= bytes[i] & 0xFF;
			// The product wraps modulo 2^64. An empty range returns OFFSET_BASIS.
			h *= PRIME;
		}
		return h;
	}
}
