package com.fenvedex.core;

/**
 * A key range of a B-tree scan on one component of the index value: the component at
 * elementIndex, spanning columnCount components, between a lower and an upper bound (null: open).
 * Only a range on the first component bounds the scan itself; a range on a later component is
 * tested on each entry (the range is then its own filter).
 */
public abstract class ValueRange extends SetOperand {

	final int elementIndex;
	final int columnCount;

	PredicateOp lowerBound;
	PredicateOp upperBound;

	ValueRange(int elementIndex, int columnCount, ClockRef owner) {
		super(owner);
		this.elementIndex = elementIndex;
		this.columnCount = columnCount;
	}

	/** The position of the component in the index value. */
	public int getLowerKey() {
		return elementIndex;
	}

	/** The number of components the range spans. */
	public int getUpperKey() {
		return columnCount;
	}

	@Override
	public PredicateOp getLower() {
		return lowerBound;
	}

	@Override
	public PredicateOp getUpper() {
		return upperBound;
	}

	/**
	 * The lower bound as the scan takes it: a bound of the first component that sorts below (an
	 * included value) or above (an excluded value) every entry that starts with the value.
	 */
	@Override
	public PredicateOp getLowerLimit() {
		if (elementIndex != 0 || lowerBound == null) {
			return null;
		}
		// An included value starts below its equal entries (after false); an excluded one starts
		// above them, so they are skipped.
		return new ScanBound(lowerBound.getValue(), !lowerBound.isInclusive());
	}

	/**
	 * The upper bound as the scan takes it (see getLowerLimit).
	 */
	@Override
	public PredicateOp getUpperLimit() {
		if (elementIndex != 0 || upperBound == null) {
			return null;
		}
		// An included value ends above its equal entries so they are read; an excluded one ends
		// below them.
		return new ScanBound(upperBound.getValue(), upperBound.isInclusive());
	}

	/**
	 * The filter of the entries: none when the bounds of the scan do the work, else the range.
	 */
	@Override
	public FilterRef getFilter() {
		// On the first component the scan bounds already keep out entries outside the range, so
		// they are not tested again.
		return (elementIndex == 0) ? null : this;
	}

	/**
	 * A filter for the end of a scan that is not bounded by this range: the range itself.
	 */
	FilterRef createEndFilter() {
		return this;
	}

	/**
	 * The filter that ends a scan, or null when the bounds of the scan end it.
	 */
	public FilterRef getEndScan() {
		return (elementIndex == 0) ? null : createEndFilter();
	}

	@Override
	public boolean isKeyRange(int idLength) {
		// A key range needs the first component, at least idLength columns, and at least one
		// bound.
		return elementIndex == 0 && columnCount >= idLength && (lowerBound != null || upperBound != null);
	}

	@Override
	public double estimateCost() {
		// A range on a later component tests every entry of the scan, so it costs more.
		return (elementIndex == 0) ? 1 : 10;
	}

	/**
	 * The entries of a scan of the range in a tree of the given size: an exact value takes the
	 * entries of one key (by the key histogram, the distinct counts per key length, when there
	 * is one), a range a third of the tree per bound.
	 */
	@Override
	public long estimateRows(long rows, int[] histogram) {
		if (lowerBound == null && upperBound == null) {
			return rows;
		}
		// An exact value over 1000 rows with 250 distinct keys gives 4, never below 1; without a
		// histogram, 10000 rows give 100.
		if (isExact()) {
			if (histogram != null && histogram.length > 0 && histogram[0] > 0) {
				return Math.max(1, rows / histogram[0]);
			}
			return (long) Math.sqrt(rows);
		}
		// 9000 rows give 1000 with both bounds and 3000 with one.
		return (lowerBound != null && upperBound != null) ? rows / 9 : rows / 3;
	}

	@Override
	public double getSelectivity() {
		if (lowerBound == null && upperBound == null) {
			// Selectivity falls from 10 with no bound to 1, 0.5 and 0.1 for an exact value.
			return 10;
		}
		return isExact() ? 0.1 : (lowerBound != null && upperBound != null) ? 0.5 : 1;
	}

	/**
	 * Whether the range holds a single value (both bounds the same register, inclusive).
	 */
	boolean isExact() {
		// The bounds are compared by identity, so two distinct bounds holding equal values are not
		// exact.
		return lowerBound != null && lowerBound == upperBound && lowerBound.isInclusive();
	}

	/**
	 * Tests the component of the entry against the bounds.
	 */
	@Override
	public boolean matches(int treeId, Value key) {
		Value v = component(key);
		if (lowerBound != null) {
			int c = v.compareTo(lowerBound.getValue());
			// Reads as c < 0, or c == 0 with an excluded bound.
			if (c < 0 || c == 0 && !lowerBound.isInclusive()) {
				return false;
			}
		}
		if (upperBound != null) {
			int c = v.compareTo(upperBound.getValue());
			if (c > 0 || c == 0 && !upperBound.isInclusive()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The component of an entry (an index value, a ValueArray of index values, or an entry with
	 * its data) that the range is on.
	 */
	Value component(Value key) {
		key = PairValue2.keyOf(key);
		if (key instanceof KeyDataValue) {
			key = ((KeyDataValue) key).keyOrNull();
		}
		// The array is taken apart only when the range is past the first component or spans
		// columns; a component past its end reads as NullValue. With elementIndex 0 and
		// columnCount 0 the whole array is compared.
		if (key instanceof ValueArray && (elementIndex > 0 || columnCount > 0)) {
			Value[] elements = ((ValueArray) key).getElements();
			return elementIndex < elements.length ? elements[elementIndex] : NullValue.INSTANCE;
		}
		return key;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(64);
		// "[" and "]" mark an included bound; "(" and ")" an excluded or open one.
		sb.append(lowerBound == null ? "(" : lowerBound.isInclusive() ? "[" : "(");
		sb.append(lowerBound == null ? "" : String.valueOf(lowerBound));
		sb.append("..");
		sb.append(upperBound == null ? "" : String.valueOf(upperBound));
		sb.append(upperBound == null ? ")" : upperBound.isInclusive() ? "]" : ")");
		return sb.toString();
	}

	/**
	 * A bound of a scan on the first component of the keys: it sorts just below (or just above,
	 * when after) every entry whose first component equals the value, and is never equal to an
	 * entry. It takes part in the comparison whatever the kind of the entry (a bare key, a key
	 * with data, an index value with the object key, a ValueArray of index values).
	 */
	static final class ScanBound extends Value implements PredicateOp {

		final Value value;
		final boolean after;

		ScanBound(Value value, boolean after) {
			// A null value becomes NullValue so comparisons never meet null.
			this.value = (value != null) ? value : NullValue.INSTANCE;
			this.after = after;
		}

		@Override
		public Value getValue() {
			// The bound itself is the value, so the scan compares entries through its compareTo
			// and not with the raw value.
			return this;
		}

		@Override
		public boolean isInclusive() {
			// Never equal to an entry: where it sorts says it all.
			return true;
		}

		@Override
		public int getTypeCode() {
			// Below every other kind, so that the other side of a comparison lets it decide.
			return -64;
		}

		@Override
		public void writeTo(ByteWriter out) {
			value.writeTo(out);
		}

		@Override
		public int compareTo(Object other) {
			if (other instanceof ScanBound) {
				ScanBound that = (ScanBound) other;
				int c = value.compareTo(that.value);
				// With equal values, the after bound sorts above the other.
				return (c != 0) ? c : (after == that.after) ? 0 : after ? 1 : -1;
			}
			Value v = (Value) other;
			// MaxValue sorts above every bound.
			if (v instanceof MaxValue) {
				return -1;
			}
			v = SortValueUtil.normalize(PairValue2.keyOf(v));
			if (v instanceof KeyDataValue) {
				v = ((KeyDataValue) v).keyOrNull();
			}
			// A bound on a bare value meets an array key at its first element; an empty array is
			// compared whole.
			if (v instanceof ValueArray && !(value instanceof ValueArray)) {
				Value[] elements = ((ValueArray) v).getElements();
				if (elements.length > 0) {
					v = elements[0];
				}
			}
			int c = value.compareTo(v);
			// Never 0: bound <5 against key (5, 7) gives -1, so the bound sorts below the key.
			return (c != 0) ? c : after ? 1 : -1;
		}

		@Override
		public int hashCode() {
			return value.hashCode();
		}

		@Override
		public String toString() {
			return (after ? ">" : "<") + value;
		}
	}
}
