/*
 * Turns a UserException into a PersistenceException through create, which picks between a carrier
 * that keeps the UserException and a plain PersistenceException.
 */
package com.fenvedex.core;

import jakarta.persistence.PersistenceException;

public final class _PersistenceException extends PersistenceException implements UserExceptionCarrier {

	UserException userException;

	/**
	 * With jpaIntegration true the result also implements UserExceptionCarrier; with false it is a
	 * plain PersistenceException, and ex is reachable only as its cause.
	 */
	public static PersistenceException create(boolean jpaIntegration, UserException ex) {
		if (jpaIntegration) {
			return new _PersistenceException(ex);
		} else {
			return new PersistenceException(ex.getMessage(), ex);
		}
	}

	_PersistenceException(UserException ex) {
		super(ex.getMessage(), ex);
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
		super.printStackTrace(s);
	}
	
}
