/*
 * Adapts a UserException to QueryTimeoutException, passing its message and its cause to the
 * superclass while keeping the original for getUserException.
 */
package com.fenvedex.core;

import jakarta.persistence.QueryTimeoutException;

public final class _QueryTimeoutException extends QueryTimeoutException implements UserExceptionCarrier {

	UserException userException;

	public _QueryTimeoutException(UserException ex) {
		super(ex.getMessage(), ex.getCause());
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
		super.printStackTrace(s);
	}

}
