package com.fenvedex.core;

/**
 * The range of an index scan for comparisons (=, <, <=, >, >=) of one component of the index
 * value with registers, with a filter of the entries (a field test, a packed key, a null test).
 */
public final class ScanSpec extends ValueRange {

	final FilterRef filter;

	public ScanSpec(int elementIndex, int columnCount, PredicateOp lower, PredicateOp upper, FilterRef filter, ClockRef clock) {
		super(elementIndex, columnCount, clock);
		this.lowerBound = lower;
		this.upperBound = upper;
		this.filter = filter;
	}

	/**
	 * The filter of the entries, with the range itself when the bounds of the scan do not apply
	 * it (a range on a later component).
	 */
	@Override
	public FilterRef getFilter() {
		// The range's own filter is combined with the one given to the constructor.
		return AndFilter.combine(filter, super.getFilter());
	}

	@Override
	public FilterRef getParent() {
		// Only the given filter, without the range's own test.
		return filter;
	}

	@Override
	public void reset() {
		super.reset();
		if (filter != null) {
			filter.reset();
		}
	}

	@Override
	public double getSelectivity() {
		double s = super.getSelectivity();
		// The selectivities multiply as if independent, while the costs add.
		return (filter != null) ? s * filter.getSelectivity() : s;
	}

	@Override
	public double getFactor() {
		double f = super.getFactor();
		return (filter != null) ? f + filter.getFactor() : f;
	}

	/**
	 * Both ranges: the bounds of this range, a missing side taken from the other range on the
	 * same component; what is left of the other range is tested as a filter.
	 */
	@Override
	public SetOperand intersect(SetOperand vsp) {
		if (vsp instanceof ValueRange && !(vsp instanceof AnyValueSpec)) {
			ValueRange other = (ValueRange) vsp;
			// Ranges are merged only on the same component of the same column count; any other
			// pair falls to the base intersection.
			if (other.elementIndex == elementIndex && other.columnCount == columnCount) {
				PredicateOp lower = lowerBound;
				PredicateOp upper = upperBound;
				FilterRef rest = other.getFilter();
				boolean covered = true;
				if (other.lowerBound != null) {
					if (lower == null) {
						lower = other.lowerBound;
					} else if (lower != other.lowerBound) {
						covered = false;
					}
				}
				if (other.upperBound != null) {
					if (upper == null) {
						upper = other.upperBound;
					} else if (upper != other.upperBound) {
						covered = false;
					}
				}
				if (!(other instanceof ScanSpec)) {
					// the other range tests more than its bounds (a prefix, a pattern)
					covered = false;
				} else {
					// For a ScanSpec, only its own filter is carried, since its range is just its
					// bounds.
					rest = ((ScanSpec) other).filter;
				}
				if (!covered) {
					// The whole other range is tested as a filter, so the entries it excludes are
					// still dropped.
					rest = AndFilter.combine(rest, other);
				}
				// The owners of both ranges are kept, so changes to either reach the merged range.
				return new ScanSpec(elementIndex, columnCount, lower, upper, AndFilter.combine(filter, rest),
						CompositeListener.combine(owner, other.owner));
			}
		}
		return super.intersect(vsp);
	}

	@Override
	public String toString() {
		String range = super.toString();
		return (filter != null) ? range + "&" + filter : range;
	}
}
