/*
 * Adapts a UserException to JDOUserException, passing its message, nested throwables and failed
 * object to the superclass; the original stays reachable via getUserException.
 */
package com.fenvedex.core;

import javax.jdo.JDOUserException;

public final class _JdoUserException extends JDOUserException implements UserExceptionCarrier {
  UserException userException;

  /**
   * A null ex throws NullPointerException at getMessage before the field is set.
   */
  _JdoUserException(UserException ex, Throwable[] nested) {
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
