package com.fenvedex.core;

/**
 * Applies a condition of the WHERE clause to the rows of a plan: only rows for which the node
 * evaluates to true pass.
 */
final class FilteredPlan extends PathPlan {

	final QueryNode filter;

	FilteredPlan(QueryPlan child, QueryNode filter) {
		super(child);
		this.filter = filter;
		// The filter runs once per child row, so its cost scales with the child's row count: 1000
		// rows at a cost of 3 add 3000.
		cost += child.resultCount * filter.getCost();
		// At least one row is estimated. For example, 1000 rows at selectivity 0.0004 give 0.4,
		// which is kept as 1.
		resultCount = Math.max(1, (long) (child.resultCount * filter.getSelectivity()));
	}

	@Override
	public void prepare(VariableSet vs, BitArray mask) {
		super.prepare(vs, mask);
		child.prepare(vs, mask);
	}

	@Override
	public QueryIterator createIterator(boolean managed) {
		return new FilterCursor(child.createIterator(managed), filter);
	}

	@Override
	public EXP explain(EXP parent) {
		EXP exp = super.explain(parent);
		return createStep(parent, exp, "Filter the results of step " + exp.getStepNumber(),
				"retaining only results that satisfy:", "  " + filter + ".");
	}

	@Override
	public LogNode toLog(boolean deep) {
		LogNode node = new LogNode("filterPlan");
		addAttributes(node);
		node.addAttribute("filter", filter.toString());
		if (deep)
			node.appendChild(child.toLog(true));
		return node;
	}

	@Override
	public String toString() {
		return "filter(" + child + "," + filter + ")";
	}

	/**
	 * Passes the rows of the source for which the filter node is true.
	 */
	static final class FilterCursor implements QueryIterator {

		final QueryIterator source;
		final QueryNode filter;

		FilterCursor(QueryIterator source, QueryNode filter) {
			this.source = source;
			this.filter = filter;
		}

		@Override
		public void reset() {
			source.reset();
		}

		@Override
		public boolean advance() {
			while (source.advance()) {
				// The filter is evaluated again for each row the source moves to. Failing rows are
				// skipped until one passes or the source ends.
				if (filter.refreshAndCheck())
					return true;
			}
			return false;
		}

		@Override
		public void close() {
			source.close();
		}
	}
}
