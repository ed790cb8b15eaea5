package com.fenvedex.core;

/**
 * Binds the variable of a join to the values of the joined path (its first child), e.g. the
 * elements of a collection field.
 */
final class JoinValuePlan extends BasePlan {

	JoinValuePlan(QueryProgram program, VAR variable, QueryNode node, RegisterField register) {
		super(program, variable, node, register);
	}

	@Override
	public EXP explain(EXP parent) {
		// The explanation names the joined path and the variable it binds.
		return new EXP(parent, "Iterate over all the elements of " + node,
				"binding " + variable.describe() + ".");
	}

	@Override
	public String toString() {
		return "join(" + variable.getName() + "," + node + ")";
	}
}
