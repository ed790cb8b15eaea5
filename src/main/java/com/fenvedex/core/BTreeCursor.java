package com.fenvedex.core;

/**
 * Cursor over a B-tree range; the iterator is null before open and after it runs out or is closed.
 */
public final class BTreeCursor extends ResultIterator implements QueryIterator, Disposable {
	
	final KeyChain keyPath;
	final ValueRange range;
	final boolean distinct;

	BTreeIterator iterator;

	public BTreeCursor(final QueryProgram q, final VAR base, final boolean required, final KeyChain keyPath, final ValueRange range, final boolean distinct) {
		super(q, base, required);
		this.keyPath = keyPath;
		this.range = range;
		this.distinct = distinct;
	}

	public BTreeCursor(final QueryProgram q, final VAR base, final REG[] regs, final KeyChain keyPath, final ValueRange range, final boolean distinct) {
		super(q, base, regs);
		this.keyPath = keyPath;
		this.range = range;
		this.distinct = distinct;
	}

	@Override
	public void open() {
		super.open();
		ValueRange effectiveRange = range;
		effectiveRange.open();
		// With no filter, a missing or null lower bound is replaced by SmallPredicate, so the scan
		// gets an explicit start.
		if (effectiveRange.getFilter() == NullFilter.INSTANCE) {
			final PredicateOp lower = effectiveRange.getLower();
			final PredicateOp upper = effectiveRange.getUpper();
			final PredicateOp start = (lower == null || lower.getValue().isNull()) ? SmallPredicate.INSTANCE : lower;
			effectiveRange = new ScanSpec(effectiveRange.getLowerKey(), effectiveRange.getUpperKey(), start, upper, null, null);
		}
		iterator = program.getContext().getStore().openCursor(program.getOwner(), keyPath, effectiveRange, distinct, this);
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
		inner.close();
		if (iterator != null) {
			iterator.close();
			iterator = null;
		}
		super.close();
	}
}
