package com.fenvedex.core;

/**
 * DISTINCT: groups the rows by the selected expressions (no aggregates, no HAVING), so that each
 * distinct result comes out once.
 */
final class DistinctPlan extends GroupPlan {

	DistinctPlan(QueryPlan child, ClauseNode select, ClauseNode having, ObjectList distinct) {
		super(child, select, having, distinct);
	}

	@Override
	String getPlanName() {
		return "distinctPlan";
	}

	@Override
	public EXP explain(EXP parent) {
		// The child is explained first, so its step exists and has a number when this step's text
		// names it.
		EXP exp = child.explain(parent);
		return createStep(parent, exp, "Filter out duplicate results",
				"of step " + exp.getStepNumber() + ".");
	}

	@Override
	public String toString() {
		return "distinct(" + child + ")";
	}
}
