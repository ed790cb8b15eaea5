package com.fenvedex.core;

/**
 * A reference to a query parameter: the parameter itself is the register, set before each
 * execution.
 */
public final class ParameterNode extends QueryNode {

	final Parameter parameter;

	public ParameterNode(QueryProgram program, Parameter parameter, Token token) {
		super(program, token);
		this.parameter = parameter;
		this.reg = parameter;
	}

	/**
	 * The declared or inferred class of the parameter, null while it is untyped.
	 */
	@Override
	public Class getType() {
		return parameter.getJavaType();
	}

	@Override
	public boolean isConstant() {
		return true;
	}

	@Override
	public ClockRef getCollector() {
		return null;
	}

	/**
	 * The value belongs to the execution that set it.
	 */
	@Override
	public void close() {
	}

	@Override
	String getNodeName() {
		return "parameter";
	}

	@Override
	public String toString() {
		return String.valueOf(parameter);
	}
}
