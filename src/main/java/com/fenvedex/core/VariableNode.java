package com.fenvedex.core;

/**
 * A reference to a query variable: its value is the variable's current row.
 */
public final class VariableNode extends LiteralNode {

	final VAR variable;

	public VariableNode(QueryProgram program, VAR variable, Token token) {
		super(program, token, variable);
		this.variable = variable;
	}

	public VAR getVariable() {
		return variable;
	}

	@Override
	public void init() {
		super.init();
		// After the base setup, the variable is recorded both as used by this node and as
		// referenced directly.
		vars.add(variable);
		directVars.add(variable);
	}

	@Override
	String getNodeName() {
		return "variable";
	}
}
