/*
 * Adapts a UserException to NonUniqueResultException, passing only its message to the superclass;
 * no cause is passed, so the UserException is found only through getUserException.
 */
package com.fenvedex.core;

import jakarta.persistence.NonUniqueResultException;

public final class _NonUniqueResultException extends NonUniqueResultException implements UserExceptionCarrier {

	UserException userException;

	public _NonUniqueResultException(UserException ex) {
		super(ex.getMessage());
		userException = ex;
	}

	@Override
	public void printStackTrace(java.io.PrintStream s) {
		s.print(ERR.formatStackTrace(this));
	}

	@Override
	public void printStackTrace(java.io.PrintWriter s) {
		s.print(ERR.formatStackTrace(this));
	}

	@Override
	public UserException getUserException() {
		return userException;
	}
	
	@Override
	public void printBaseStackTrace(java.io.PrintWriter s) {
		// Bypasses ERR.formatStackTrace and prints the inherited trace.
		super.printStackTrace(s);
	}

}
