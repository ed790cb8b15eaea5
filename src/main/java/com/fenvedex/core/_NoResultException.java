/*
 * Adapts a UserException to Jakarta Persistence NoResultException; only the message is passed to
 * the superclass, with no cause.
 */
package com.fenvedex.core;

import jakarta.persistence.NoResultException;

public final class _NoResultException extends NoResultException implements UserExceptionCarrier {

	UserException userException;

	public _NoResultException(UserException ex) {
		super(ex.getMessage());
		userException = ex;
	}

	/**
	 * Still overrides Throwable's method without the annotation, so the no-argument
	 * printStackTrace reaches it too.
	 */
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
