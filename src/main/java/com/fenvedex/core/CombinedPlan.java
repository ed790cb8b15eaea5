/*
 * Builds a plan that yields the rows of a B-tree scan that pass a field lookup, followed by every
 * row of a second plan, and reads both through one cursor. The constructor adds up the children's
 * costs and scan counts and estimates the result count from the lookup's selectivity. prepare and
 * setLevel pass through to both children. The cursor reads the scan to its end and closes it
 * before it resets and reads the second iterator.
 */
package com.fenvedex.core;

/**
 * The rows of a scan that pass a field lookup, followed by the rows of a second plan (for a
 * batched condition, which is evaluated on the scanned objects themselves).
 */
final class CombinedPlan extends QueryPlan {

	final FieldLookup lookup;
	final BTreePlan scan;
	final QueryPlan rest;

	CombinedPlan(QueryProgram program, FieldLookup lookup, BTreePlan scan, QueryPlan rest) {
		super(program);
		this.lookup = lookup;
		this.scan = scan;
		this.rest = rest;
		addChildren(scan, rest);
		cost = scan.cost + rest.cost;
		scanCount = scan.scanCount + rest.scanCount;
		// For example, 1000 scanned rows at selectivity 0.05 give 50, plus the second plan's
		// count; max keeps at least 1, so 10 rows at 0.01 (0.1, truncated to 0) still count as 1.
		resultCount = Math.max(1, (long) (scan.resultCount * lookup.getSelectivity())) + rest.resultCount;
	}

	@Override
	VAR getVariable() {
		return scan.getVariable();
	}

	@Override
	public int getIndexScanCount() {
		return scan.getIndexScanCount() + rest.getIndexScanCount();
	}

	@Override
	public void prepare(VariableSet vs, BitArray mask) {
		super.prepare(vs, mask);
		scan.prepare(vs, mask);
		rest.prepare(vs, mask);
	}

	@Override
	void setLevel(int level) {
		super.setLevel(level);
		scan.setLevel(level);
		rest.setLevel(level);
	}

	@Override
	public QueryIterator createIterator(boolean managed) {
		return new Cursor(scan.createIterator(managed), rest.createIterator(managed), lookup);
	}

	@Override
	public EXP explain(EXP parent) {
		EXP first = scan.explain(parent);
		EXP second = rest.explain(parent);
		return new EXP(parent, "Combine the results of step " + first.getStepNumber() + " that satisfy:",
				"  " + lookup + ",", "with the results of step " + second.getStepNumber() + ".");
	}

	@Override
	public LogNode toLog(boolean deep) {
		LogNode node = new LogNode("combinedPlan");
		addAttributes(node);
		node.addAttribute("filter", lookup.toString());
		if (deep) {
			node.appendChild(scan.toLog(true));
			node.appendChild(rest.toLog(true));
		}
		return node;
	}

	@Override
	public String toString() {
		return "combined(" + scan + "," + lookup + "," + rest + ")";
	}

	/**
	 * The filtered rows of the first source, then the rows of the second.
	 */
	static final class Cursor implements QueryIterator {

		final QueryIterator first;
		final QueryIterator second;
		final FieldLookup lookup;
		/**
		 * Set once the first iterator is used up and closed; from then on, advance and close use
		 * the second.
		 */
		boolean inSecond;

		Cursor(QueryIterator first, QueryIterator second, FieldLookup lookup) {
			this.first = first;
			this.second = second;
			this.lookup = lookup;
		}

		@Override
		public void reset() {
			inSecond = false;
			first.reset();
		}

		@Override
		public boolean advance() {
			if (!inSecond) {
				while (first.advance()) {
					if (lookup.check())
						return true;
				}
				// The second iterator is reset only here, so reset() needs to reset only the
				// first.
				first.close();
				inSecond = true;
				second.reset();
			}
			return second.advance();
		}

		@Override
		public void close() {
			// Only the active iterator is closed, because the first one is already closed once
			// inSecond is set.
			if (inSecond)
				second.close();
			else
				first.close();
		}
	}
}
