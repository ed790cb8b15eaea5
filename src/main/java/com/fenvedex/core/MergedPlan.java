/*
 * Combines the plans of several branches on one variable into one AND (typ 73) or OR plan. The
 * constructor copies the first count branch plans and builds the plan's estimates from theirs:
 * their variables, bits, costs and scan counts are joined or summed. createIterator gives RQI one
 * iterator per branch, together with each branch's bits and the mask. prepare, setLevel and clear
 * run the superclass step first, then pass the call on to every branch.
 */
package com.fenvedex.core;

/**
 * Merges the plans of the operands of an AND (typ 73) or an OR (typ 128) on one variable: the
 * sorted value streams of the branches are merged, and for AND only values found in every branch
 * of the mask (and in no negated branch) come out.
 */
final class MergedPlan extends QueryPlan {

	final VAR variable;
	final int typ;
	final QueryPlan[] plans;
	final long mask;

	MergedPlan(QueryProgram program, VAR variable, int typ, QueryPlan[] plns, int count, long mask) {
		super(program);
		this.variable = variable;
		this.typ = typ;
		this.mask = mask;
		// Only the first count entries of plns are used, so the caller may pass a larger buffer.
		plans = new QueryPlan[count];
		System.arraycopy(plns, 0, plans, 0, count);
		vars = new VariableSet(plans[0].vars);
		bits = plans[0].bits.copy();
		cost = 0;
		scanCount = 0;
		// AND starts at Long.MAX_VALUE so the loop can take minimums. If every branch is negated,
		// the estimate stays at that value.
		resultCount = (typ == 73) ? Long.MAX_VALUE : 0;
		for (QueryPlan p : plans) {
			vars.addAll(p.vars);
			bits.union(p.bits);
			cost += p.cost;
			scanCount += p.scanCount;
			complex |= p.complex;
			// A negated branch still adds to cost, scan count and bits, but not to the result
			// estimate. Example: AND over estimates 100 and 20 gives 20, and OR gives 120.
			if (p instanceof NegatedPlan)
				continue;
			if (typ == 73)
				resultCount = Math.min(resultCount, p.resultCount);
			else
				resultCount += p.resultCount;
		}
		// Records the joined bits of all branches as this variable's bits.
		varBits[variable.getIndex()] = bits;
	}

	@Override
	VAR getVariable() {
		return variable;
	}

	@Override
	public int getIndexScanCount() {
		int count = 0;
		for (QueryPlan p : plans)
			count += p.getIndexScanCount();
		return count;
	}

	@Override
	public boolean allowsOptional() {
		return false;
	}

	@Override
	public void prepare(VariableSet vs, BitArray mask) {
		super.prepare(vs, mask);
		for (QueryPlan p : plans)
			p.prepare(vs, mask);
	}

	@Override
	void setLevel(int level) {
		super.setLevel(level);
		for (QueryPlan p : plans)
			p.setLevel(level);
	}

	@Override
	public void clear() {
		super.clear();
		for (QueryPlan p : plans)
			p.clear();
	}

	@Override
	public QueryIterator createIterator(boolean managed) {
		int n = plans.length;
		QueryIterator[] branches = new QueryIterator[n];
		BitArray[] branchBits = new BitArray[n];
		for (int i = 0; i < n; i++) {
			branches[i] = plans[i].createIterator(managed);
			branchBits[i] = plans[i].bits;
		}
		return new RQI(variable, false, branches, mask, bits, branchBits);
	}

	@Override
	public EXP explain(EXP parent) {
		StringBuilder sb = new StringBuilder(32);
		// Each branch is explained first, so the merge step can list their step numbers.
		for (QueryPlan p : plans) {
			EXP exp = p.explain(parent);
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(exp.getStepNumber());
		}
		return new EXP(parent, "Merge the results of steps " + sb + ",",
				(typ == 73) ? "keeping only results found in all of them (AND)." : "keeping results found in any of them (OR).");
	}

	@Override
	public LogNode toLog(boolean deep) {
		LogNode node = new LogNode((typ == 73) ? "andPlan" : "orPlan");
		addAttributes(node);
		node.addAttribute("variable", variable.getName());
		if (deep)
			for (QueryPlan p : plans)
				node.appendChild(p.toLog(true));
		return node;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(64);
		sb.append((typ == 73) ? "and(" : "or(");
		for (int i = 0; i < plans.length; i++) {
			if (i > 0)
				sb.append(',');
			sb.append(plans[i]);
		}
		return sb.append(')').toString();
	}
}
