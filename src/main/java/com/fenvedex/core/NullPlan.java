package com.fenvedex.core;

/**
 * A single row in which the variable is NULL (a comparison with NULL that no stored instance
 * can satisfy otherwise).
 */
final class NullPlan extends QueryPlan {

	final VAR variable;

	NullPlan(QueryProgram program, VAR variable) {
		super(program);
		this.variable = variable;
		vars.add(variable);
		// the variable's own slot (getFieldBits(0): the extent)
		bits = variable.getFieldBits(0);
		varBits[variable.getIndex()] = bits;
		// Exactly one row, the NULL row, so cost and result count are both 1.
		cost = 1;
		resultCount = 1;
	}

	@Override
	VAR getVariable() {
		return variable;
	}

	@Override
	public QueryIterator createIterator(boolean managed) {
		// The cursor gets a plan that does nothing, so its only row is the fallback NULL for the
		// variable.
		return new NullFallbackCursor(NoOpPlan.INSTANCE, variable);
	}

	@Override
	public EXP explain(EXP parent) {
		return new EXP(parent, "Use NULL as " + variable.describe() + ".");
	}

	@Override
	public LogNode toLog(boolean deep) {
		LogNode log = new LogNode("nullPlan");
		addAttributes(log);
		log.addAttribute("variable", variable.getName());
		return log;
	}

	@Override
	public String toString() {
		return "null(" + variable.getName() + ")";
	}
}
