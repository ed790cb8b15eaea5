/*
 * Wraps one child plan as a single plan step. The constructor starts from the child's estimates
 * and bindings, and most queries are passed straight to the child, such as variable, register and
 * path matching, scan needs, multiplicity, sort counts and value sources. Level, optional marking,
 * clear and reset apply to this step and then to the child, so every step below gets the same
 * change. countSteps and countNodes add one for this step.
 */
package com.fenvedex.core;

/**
 * A plan step over the rows of one child plan (filter, fetch, group, sort...). It starts with the
 * estimates and bindings of its child; subclasses prepare the child themselves.
 */
public abstract class PathPlan extends QueryPlan {

	final QueryPlan child;

	PathPlan(QueryPlan child) {
		super(child.program);
		this.child = child;
		// These start as the child's values; a subclass that filters, groups or sorts adjusts them
		// for its own step.
		cost = child.cost;
		resultCount = child.resultCount;
		scanCount = child.scanCount;
		weight = child.weight;
		loadCost = child.loadCost;
		complex = child.complex;
		vars = child.vars;
		keyVars = child.keyVars;
		bits = child.bits;
		varBits = child.varBits;
	}

	@Override
	VAR getVariable() {
		return child.getVariable();
	}

	@Override
	public boolean matchesRegister(RegisterField reg) {
		return child.matchesRegister(reg);
	}

	@Override
	public boolean matchesPath(JoinNode jnn) {
		return child.matchesPath(jnn);
	}

	@Override
	public boolean needsScan(VariableSet path) {
		return child.needsScan(path);
	}

	@Override
	public int getMultiplicity() {
		return child.getMultiplicity();
	}

	@Override
	public int getIndexScanCount() {
		return child.getIndexScanCount();
	}

	@Override
	boolean isSimple() {
		return child.isSimple();
	}

	@Override
	boolean isResultEmpty() {
		return child.isResultEmpty();
	}

	@Override
	public int updateMask(int mask) {
		return child.updateMask(mask);
	}

	@Override
	public int countSteps() {
		// Each PathPlan adds one to its child's count, so two PathPlans over a plan that counts 1
		// give 3.
		return child.countSteps() + 1;
	}

	@Override
	public int countNodes() {
		return child.countNodes() + 1;
	}

	@Override
	Object[] getValueSources() {
		return child.getValueSources();
	}

	@Override
	public int getSortedCount(QueryNode[] sorts, boolean[] reversals, int index, IndexHints hints) {
		return child.getSortedCount(sorts, reversals, index, hints);
	}

	@Override
	void markReverse() {
		child.markReverse();
	}

	@Override
	void setLevel(int level) {
		// This step is set first and then the child, which passes the same level down the whole
		// chain.
		super.setLevel(level);
		child.setLevel(level);
	}

	@Override
	void markOptional() {
		super.markOptional();
		child.markOptional();
	}

	@Override
	public void clear() {
		super.clear();
		child.clear();
	}

	@Override
	void reset() {
		super.reset();
		child.reset();
	}

	/**
	 * The steps of the child; a subclass adds its own step after the returned one.
	 */
	@Override
	public EXP explain(EXP parent) {
		return child.explain(parent);
	}

	@Override
	public LogNode toLog(boolean deep) {
		LogNode node = super.toLog(deep);
		// The child's log is added only when deep, so a shallow log shows this step alone.
		if (deep)
			node.appendChild(child.toLog(true));
		return node;
	}
}
