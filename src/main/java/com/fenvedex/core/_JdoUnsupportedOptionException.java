/*
 * Adapts a UserException to JDOUnsupportedOptionException; message and nested throwables go to the
 * superclass, and the original is kept for getUserException.
 */
package com.fenvedex.core;

import javax.jdo.JDOUnsupportedOptionException;

public final class _JdoUnsupportedOptionException extends JDOUnsupportedOptionException implements UserExceptionCarrier {
  UserException userException;

  _JdoUnsupportedOptionException(UserException ex, Throwable[] nested) {
    super(ex.getMessage(), nested);
    userException = ex;
  }

    /**
     * Throwable's no-argument printStackTrace writes to System.err through this overload, so it
     * prints the formatted trace too.
     */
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
