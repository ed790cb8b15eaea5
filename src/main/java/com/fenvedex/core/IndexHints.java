package com.fenvedex.core;

/**
 * A set of objects compared by identity (never by equals, which may touch the state of an
 * entity), such as the objects a graph walk has visited. Open addressing with linear probing; the
 * table grows when the load factor is passed.
 */
public final class IndexHints {

	final float loadFactor;

	Object[] table;

	int size;

	int threshold;

	public IndexHints(int size, float loadFactor) {
		this.loadFactor = loadFactor;
		// There are at least 2 slots. loadFactor must be below 1 so that a free slot always
		// remains and each probe stops.
		this.table = new Object[Math.max(size, 2)];
		this.threshold = (int) (this.table.length * loadFactor);
	}

	/**
	 * Adds an object; returns false if it is in the set already.
	 */
	public boolean add(Object o) {
		Object[] t = this.table;
		int i = indexOf(o, t.length);
		while (t[i] != null) {
			// Identity comparison, so equals is never called.
			if (t[i] == o) {
				return false;
			}
			// The probe wraps around to slot 0 past the end.
			i = (i + 1) % t.length;
		}
		t[i] = o;
		// The table grows after an insert passes the threshold: 16 slots at 0.75 give 12, so the
		// 13th add grows the table to 33.
		if (++this.size > this.threshold) {
			rehash();
		}
		return true;
	}

	public boolean contains(Object o) {
		Object[] t = this.table;
		// Entries are never removed one at a time, so an empty slot always ends a probe chain.
		for (int i = indexOf(o, t.length); t[i] != null; i = (i + 1) % t.length) {
			if (t[i] == o) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return this.size;
	}

	public void clear() {
		if (this.size != 0) {
			// The table keeps its length.
			java.util.Arrays.fill(this.table, null);
			this.size = 0;
		}
	}

	/**
	 * Returns the objects of the set, in no particular order.
	 */
	public Object[] toArray() {
		Object[] result = new Object[this.size];
		int n = 0;
		for (Object o : this.table) {
			if (o != null) {
				result[n++] = o;
			}
		}
		return result;
	}

	static int indexOf(Object o, int length) {
		// Clearing the sign bit keeps a negative identity hash from giving a negative index.
		return (System.identityHashCode(o) & 0x7FFFFFFF) % length;
	}

	void rehash() {
		Object[] old = this.table;
		Object[] t = new Object[old.length * 2 + 1];
		for (Object o : old) {
			if (o != null) {
				int i = indexOf(o, t.length);
				while (t[i] != null) {
					i = (i + 1) % t.length;
				}
				t[i] = o;
			}
		}
		this.table = t;
		// The threshold is recomputed for the new length, e.g. 33 slots at 0.75 give 24.
		this.threshold = (int) (t.length * this.loadFactor);
	}
}
