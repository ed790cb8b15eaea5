package com.fenvedex.core;

/**
 * A plan with no rows, for a variable whose type has no stored instances.
 */
final class EmptyPlan extends QueryPlan {

	EmptyPlan(QueryProgram program) {
		super(program);
		// Both the cost and the result count are 0: the plan reads nothing and yields no rows.
		cost = 0;
		resultCount = 0;
	}

	@Override
	public QueryIterator createIterator(boolean managed) {
		// The one NoOpPlan instance is returned whatever managed is.
		return NoOpPlan.INSTANCE;
	}

	@Override
	public EXP explain(EXP parent) {
		return new EXP(parent, "Return no results (no stored instances).");
	}

	@Override
	public LogNode toLog(boolean deep) {
		LogNode node = new LogNode("emptyPlan");
		addAttributes(node);
		return node;
	}

	@Override
	public String toString() {
		return "empty";
	}
}
