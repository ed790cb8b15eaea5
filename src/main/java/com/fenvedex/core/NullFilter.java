package com.fenvedex.core;

/**
 * The filter of an equality that never holds for null (as in JPQL, where x = NULL is not true):
 * it passes the entries whose value is not null. A scan that carries it may end at once when the
 * value compared is null (see BTreeCursor).
 */
public final class NullFilter implements FilterRef {

	public static final NullFilter INSTANCE = new NullFilter();

	NullFilter() {
	}

	@Override
	public void reset() {
	}

	@Override
	public boolean matches(int treeId, Value value) {
		// Both a Java null and a value whose key part is the null value fail.
		return value != null && !PairValue2.keyOf(value).isNull();
	}

	@Override
	public KeyChain getBounds() {
		// No bounds: this filter cannot narrow a key range; it only drops entries within one.
		return null;
	}

	@Override
	public double getSelectivity() {
		return 1;
	}

	@Override
	public double getFactor() {
		return 0;
	}

	@Override
	public String toString() {
		return "notNull";
	}
}
