/*
 * Adapts a UserException to JDOReadOnlyException, passing its message and nested throwables to the
 * superclass and keeping the original for getUserException.
 */
package com.fenvedex.core;

import javax.jdo.JDOReadOnlyException;

public final class _JdoReadOnlyException extends JDOReadOnlyException implements UserExceptionCarrier {
  UserException userException;

  _JdoReadOnlyException(UserException ex, Throwable[] nested) {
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

    @Override
    public void printBaseStackTrace(java.io.PrintWriter s) {
    // Gives the superclass's own trace, for callers that want it instead of the
    // ERR.formatStackTrace text.
    super.printStackTrace(s);
  }

}
