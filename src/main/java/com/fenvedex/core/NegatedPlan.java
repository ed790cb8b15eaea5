package com.fenvedex.core;

/**
 * The plan of the operand of a NOT: its rows are the values to exclude from the other plans of a
 * merged AND (MergedPlan's mask leaves its branch out).
 */
final class NegatedPlan extends PathPlan {

	NegatedPlan(QueryPlan child) {
		super(child);
	}

	@Override
	public void prepare(VariableSet vs, BitArray mask) {
		super.prepare(vs, mask);
		// The child is prepared with the same variable set and mask as this plan.
		child.prepare(vs, mask);
	}

	@Override
	public QueryIterator createIterator(boolean managed) {
		// Nothing is negated here: the child's rows come out unchanged, and the merged AND
		// excludes them.
		return child.createIterator(managed);
	}

	@Override
	public EXP explain(EXP parent) {
		EXP exp = super.explain(parent);
		return createStep(parent, exp, "Exclude the results of step " + exp.getStepNumber(),
				"from the results of the other steps.");
	}

	@Override
	public LogNode toLog(boolean deep) {
		LogNode node = super.toLog(deep);
		node.setName("notPlan");
		return node;
	}

	@Override
	public String toString() {
		return "not(" + child + ")";
	}
}
