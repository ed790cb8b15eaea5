/*
 * Adapts a UserException to JDOFatalUserException, handing the superclass its message, nested
 * throwables and failed object while the original is kept for getUserException.
 */
package com.fenvedex.core;

import javax.jdo.JDOFatalUserException;

public final class _JdoFatalUserException extends JDOFatalUserException implements UserExceptionCarrier {
  UserException userException;

  _JdoFatalUserException(UserException ex, Throwable[] nested) {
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
    // Prints through the inherited implementation, giving the unformatted trace that the
    // printStackTrace overrides replace with ERR.formatStackTrace text.
    super.printStackTrace(s);
  }

}
