/*
 * Adapts a UserException to JDOUserCallbackException, handing the superclass its message and
 * nested throwables while keeping the original for getUserException.
 */
package com.fenvedex.core;

import javax.jdo.JDOUserCallbackException;

public final class _JdoUserCallbackException extends JDOUserCallbackException implements UserExceptionCarrier {
  UserException userException;

  _JdoUserCallbackException(UserException ex, Throwable[] nested) {
    super(ex.getMessage(), nested);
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

    /**
     * Unlike the printStackTrace overrides, prints through the inherited implementation rather
     * than ERR.formatStackTrace.
     */
    @Override
    public void printBaseStackTrace(java.io.PrintWriter s) {
    super.printStackTrace(s);
  }

}
