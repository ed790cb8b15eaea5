/*
 * Wraps a UserException in a JDOException, passing on its message, nested throwables and failed
 * object, so code catching the JDO type can still reach the original through getUserException.
 */
package com.fenvedex.core;

import javax.jdo.JDOException;

public class _JdoException extends JDOException implements UserExceptionCarrier {

	UserException userException;
    
    _JdoException(UserException ex, Throwable[] nested) {
		super(ex.getMessage(), nested, ex.getFailedObject());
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
