package com.fenvedex.core;

/**
 * Binds a variable to the values held by a register: each element of a collection value, or the
 * value itself (e.g. the candidate objects of an in-memory query, or a navigated member).
 */
class BasePlan extends QueryPlan {

	final VAR variable;
	/** The node whose register is iterated, or null. */
	final QueryNode node;
	final RegisterField register;

	BasePlan(QueryProgram program, VAR variable, QueryNode node, RegisterField register) {
		super(program);
		this.variable = variable;
		this.node = node;
		this.register = register;
		vars.add(variable);
		// the variable's own slot (getFieldBits(0): the extent)
		bits = variable.getFieldBits(0);
		// The plan binds only this variable, so only the variable's own index gets its bits.
		varBits[variable.getIndex()] = bits;
		// Fixed estimates that do not depend on what the register holds.
		cost = 10;
		resultCount = 10;
	}

	@Override
	VAR getVariable() {
		return variable;
	}

	@Override
	public QueryIterator createIterator(boolean managed) {
		// The cursor reads straight from the register into the variable's slot.
		return new DirectCursor(variable, variable.getSlot(), register, false);
	}

	@Override
	public EXP explain(EXP parent) {
		// Names the node when there is one, else the register.
		return new EXP(parent, "Iterate over the values of " + ((node != null) ? node.toString() : register.toString()),
				"binding " + variable.describe() + ".");
	}

	@Override
	public LogNode toLog(boolean deep) {
		LogNode log = new LogNode("valuePlan");
		addAttributes(log);
		log.addAttribute("variable", variable.getName());
		return log;
	}

	@Override
	public String toString() {
		return "values(" + variable.getName() + "," + ((node != null) ? node.toString() : register.toString()) + ")";
	}
}
