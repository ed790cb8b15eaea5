package com.fenvedex.core;

import java.io.PrintWriter;

/**
 * A standard (JPA or JDO) exception that carries the UserException it was made from.
 */
public interface UserExceptionCarrier {

	/**
	 * The UserException this carrier was made from, with its template, arguments and properties.
	 */
	UserException getUserException();

	/**
	 * Prints the plain JDK stack trace of the carrier itself.
	 */
	void printBaseStackTrace(PrintWriter s);

}
