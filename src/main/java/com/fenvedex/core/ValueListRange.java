package com.fenvedex.core;

/**
 * The range of a scan for a list of keys (IN): from the least to the greatest of the keys, passing
 * the entries whose first idLength key components form one of the keys.
 */
public final class ValueListRange extends ValueRange {

	final Value[] keys;
	int idLength = 1;

	/**
	 * A range of the given keys, sorted.
	 */
	public ValueListRange(Value[] keys, ClockRef clock) {
		// A range on the first component with one column, so the scan runs from the least to the
		// greatest key.
		super(0, 1, clock);
		// Sorted on a copy so the caller's array keeps its order; matches needs sorted keys for
		// binarySearch.
		this.keys = keys.clone();
		java.util.Arrays.sort(this.keys);
		// With no keys both bounds stay null and the scan is unbounded.
		if (this.keys.length > 0) {
			lowerBound = new SmallPredicate(new RegisterNode(this.keys[0]), true);
			upperBound = new SmallPredicate(new RegisterNode(this.keys[this.keys.length - 1]), true);
		}
	}

	/**
	 * Sets the number of key components of the entries that a key of the list stands for.
	 */
	public void setIdLength(int idLength) {
		this.idLength = idLength;
	}

	@Override
	public FilterRef getFilter() {
		// Unlike the base range on the first component, every entry is tested, since the scan
		// between the least and greatest key also passes keys not in the list.
		return this;
	}

	@Override
	public boolean matches(int treeId, Value key) {
		key = PairValue2.keyOf(key);
		if (key instanceof KeyDataValue) {
			key = ((KeyDataValue) key).keyOrNull();
		}
		// With idLength 1 only the first component is compared; a longer array is cut to idLength
		// components, and a shorter one is compared whole.
		if (key instanceof ValueArray && idLength >= 1) {
			Value[] elements = ((ValueArray) key).getElements();
			if (idLength == 1) {
				key = elements[0];
			} else if (elements.length > idLength) {
				key = new ValueArray(java.util.Arrays.copyOf(elements, idLength));
			}
		}
		return java.util.Arrays.binarySearch(keys, key) >= 0;
	}

	@Override
	public long estimateRows(long rows, int[] histogram) {
		// With a histogram, rows per distinct key times the key count, at least one per key: 3
		// keys, 1000 rows, 100 distinct keys give 30. Without one, 3 keys over 10000 rows give 3 *
		// 100 = 300, at most rows.
		if (histogram != null && histogram.length > 0 && histogram[0] > 0) {
			return Math.max(keys.length, keys.length * rows / histogram[0]);
		}
		return Math.min(rows, keys.length * (long) Math.sqrt(rows));
	}

	@Override
	public double getSelectivity() {
		return 0.1 * keys.length;
	}
}
