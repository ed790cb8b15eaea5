package com.fenvedex.core;

/**
 * A register whose value is given by the query rather than read from rows: a literal (such as a
 * number of a RANGE clause) or, as Parameter, an argument of the request.
 */
public class RegisterValue extends RegisterField {

	/**
	 * The value comes from the query text or the request, never from a stored row.
	 */
	public RegisterValue(QueryProgram program, String name) {
		super(program, name);
	}
}
