package com.fenvedex.core;

public final class OptionalPlan extends PathPlan {

	public OptionalPlan(QueryPlan n) {
		super(n);
	}
	
	@Override
	public void prepare(VarRules prepareVars, VarBits availableVars) {
		super.prepare(prepareVars, availableVars);
		
		// Analyze the inner operator:
		inner.prepare(prepareVars, availableVars);
	}
	
	@Override
	public QueryIterator openCursor(boolean isRoot) {
		QueryIterator cursor = inner.openCursor(isRoot);
		// Wraps the inner cursor so that an empty inner result still yields one null row, as a
		// left outer join requires.
		return new NullFallbackCursor(cursor, getVariable());
	}

	@Override
	public Explanation withExplanation(Explanation ppl) {
		Explanation step = super.withExplanation(ppl);
		return new Explanation(ppl, "If the results of step " + step.getStep(),
				"are empty - use NULL as a result (for LEFT OUTER JOIN)");
	}
	
	@Override
	public LogNode toOperator(boolean isRoot) {
		LogNode fno = new LogNode("atLeaseNull");
		fno.add(inner.toOperator(true));
		return fno;
	}
	
	@Override
	public String toString() { return "atLeastNull(" + inner + ")"; } 

}
