package com.fenvedex.core;

/**
 * Cursor over a B-tree range; the iterator is null before reset and after it runs out or is closed.
 */
public final class BTreeCursor extends ResultIterator implements QueryIterator, Disposable {
	
	final KeyChain keyPath;
	final ValueRange range;
	final boolean reverse;

	BTreeIterator iterator;

	public BTreeCursor(final QueryProgram q, final VAR base, final boolean required, final KeyChain keyPath, final ValueRange range, final boolean reverse) {
		super(q, base, required);
		this.keyPath = keyPath;
		this.range = range;
		this.reverse = reverse;
	}

	public BTreeCursor(final QueryProgram q, final VAR base, final RegisterField[] regs, final KeyChain keyPath, final ValueRange range, final boolean reverse) {
		super(q, base, regs);
		this.keyPath = keyPath;
		this.range = range;
		this.reverse = reverse;
	}

	@Override
	public void reset() {
		super.reset();
		if (iterator != null) {
			iterator.close();
			iterator = null;
		}
		ValueRange effectiveRange = range;
		effectiveRange.reset();
		// With only the null filter, a missing or null lower bound is replaced by SmallPredicate, so
		// the scan starts above null (and a comparison with null finds nothing).
		if (effectiveRange.getFilter() == NullFilter.INSTANCE) {
			final PredicateOp lower = effectiveRange.lowerBound;
			final PredicateOp upper = effectiveRange.upperBound;
			final PredicateOp start = (lower == null || lower.getValue().isNull()) ? SmallPredicate.UNBOUNDED : lower;
			effectiveRange = new ScanSpec(effectiveRange.getLowerKey(), effectiveRange.getUpperKey(), start, upper, null, null);
		}
		iterator = program.getContext().getStore().openCursor(this, keyPath, effectiveRange, reverse);
	}

	@Override
		public boolean advance() {
			if (iterator == null) {
				return false;
			}
			while (true) {
				// The iterator is closed and dropped as soon as it runs out, so later calls return
				// false immediately.
				if (!iterator.hasMore()) {
					iterator.close();
					iterator = null;
					return false;
				}
				if (matched) return true;
			}
		}

	@Override
	public final void close() {
		inner.clear();
		if (iterator != null) {
			iterator.close();
			iterator = null;
		}
		super.close();
	}
}
