/*
 * Adapts a UserException to TransactionRequiredException; only the message reaches the superclass,
 * and the original, not passed as a cause, is found through getUserException.
 */
package com.fenvedex.core;

import jakarta.persistence.TransactionRequiredException;

public final class _TransactionRequiredException extends TransactionRequiredException implements UserExceptionCarrier {

	UserException userException;

	public _TransactionRequiredException(UserException ex) {
		super(ex.getMessage());
		userException = ex;
	}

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
		// Prints the inherited trace, bypassing the ERR.formatStackTrace text used by both
		// printStackTrace overrides.
		super.printStackTrace(s);
	}
	
}
