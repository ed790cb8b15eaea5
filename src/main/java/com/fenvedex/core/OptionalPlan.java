/*
 * Plans an optional join step: the child plan is marked optional and prepared after this plan. Its
 * iterator is wrapped in a NullFallbackCursor, which yields a single NULL for the variable when
 * the child finds nothing.
 */
package com.fenvedex.core;

public final class OptionalPlan extends PathPlan {

	public OptionalPlan(QueryPlan n) {
		super(n);
		n.markOptional();
	}
	
	@Override
	public void prepare(VariableSet prepareVars, BitArray availableVars) {
		// super.prepare runs first, and then the child is analysed with the same variable sets.
		super.prepare(prepareVars, availableVars);
		
		// Analyze the inner operator:
		child.prepare(prepareVars, availableVars);
	}
	
	@Override
	public QueryIterator createIterator(boolean isRoot) {
		QueryIterator cursor = child.createIterator(isRoot);
		return new NullFallbackCursor(cursor, getVariable());
	}

	@Override
	public EXP explain(EXP ppl) {
		EXP step = super.explain(ppl);
		return new EXP(ppl, "If the results of step " + step.getStepNumber(),
				"are empty - use NULL as a result (for LEFT OUTER JOIN)");
	}
	
	@Override
	public LogNode toLog(boolean isRoot) {
		LogNode fno = new LogNode("atLeaseNull");
		fno.appendChild(child.toLog(true));
		return fno;
	}
	
	@Override
	public String toString() { return "atLeastNull(" + child + ")"; } 

}
