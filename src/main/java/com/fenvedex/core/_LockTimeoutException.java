/*
 * Adapts a UserException to Jakarta Persistence LockTimeoutException, giving the superclass its
 * message, its cause and the entity involved.
 */
package com.fenvedex.core;

import jakarta.persistence.LockTimeoutException;

public final class _LockTimeoutException extends LockTimeoutException implements UserExceptionCarrier {

	UserException userException;

	public _LockTimeoutException(UserException ex, Object entity) {
		// The cause passed on is ex's own cause, not ex itself, so the UserException is reachable
		// only through getUserException.
		super(ex.getMessage(), ex.getCause(), entity);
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
