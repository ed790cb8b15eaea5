/*
 * Adapts a UserException to Jakarta Persistence PessimisticLockException, passing its message, its
 * cause and the given entity to the superclass.
 */
package com.fenvedex.core;

import jakarta.persistence.PessimisticLockException;

public final class _PessimisticLockException extends PessimisticLockException implements UserExceptionCarrier {

	UserException userException;

	public _PessimisticLockException(UserException ex, Object entity) {
		// ex's cause, not ex, becomes the cause; getUserException is how callers reach ex.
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
