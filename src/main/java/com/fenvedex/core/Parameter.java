package com.fenvedex.core;

/**
 * A query parameter: a register that each execution sets from the arguments of the request. Its
 * Java type is declared (JDOQL PARAMETERS), or inferred from the expression it is compared with,
 * or Object when sealed without one.
 */
public class Parameter extends RegisterValue {

	Class javaType;

	public Parameter(QueryProgram program, String name, Class javaType) {
		super(program, name);
		setJavaType(javaType);
	}

	/**
	 * The Java type of the parameter, or null while it is not known.
	 */
	public final Class getJavaType() {
		return javaType;
	}

	public final void setJavaType(Class javaType) {
		this.javaType = javaType;
		if (javaType != null) {
			setType(session.getTypeManager().getTypeOf(javaType));
		}
	}

	/**
	 * Fixes the type once all expressions are built: an unknown type becomes Object.
	 */
	public final void seal() {
		if (javaType == null) {
			setJavaType(Object.class);
		}
	}

	public LogNode toLogEntry() {
		LogNode node = new LogNode("parameter");
		node.addAttribute("name", name);
		node.addAttribute("type", (javaType != null) ? javaType.getName() : "?");
		return node;
	}
}
