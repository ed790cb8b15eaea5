/*
 * Adapts a UserException to RollbackException, keeping it for getUserException while the
 * superclass gets its message.
 */
package com.fenvedex.core;

import jakarta.persistence.RollbackException;

public final class _RollbackException extends RollbackException implements UserExceptionCarrier {

	UserException userException;

	/**
	 * The cause is supplied separately rather than taken from ex, so it may differ from ex's own
	 * cause.
	 */
	public _RollbackException(UserException ex, Throwable cause) {
		super(ex.getMessage(), cause);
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
